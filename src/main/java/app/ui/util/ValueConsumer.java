/*
 * A generic one-argument callback; GameHud uses it for joystick and tile events.
 */
package app.ui.util;

/** Receives one value. */
public interface ValueConsumer<T> {
    void accept(T value);
}
