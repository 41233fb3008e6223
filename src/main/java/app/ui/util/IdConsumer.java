/*
 * A callback that takes one primitive int id, so nothing is boxed.
 */
package app.ui.util;

/** Receives an int id. */
public interface IdConsumer {
    void accept(int id);
}
