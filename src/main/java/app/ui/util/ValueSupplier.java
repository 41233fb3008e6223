/*
 * A generic no-argument callback that returns a value each time it is asked.
 */
package app.ui.util;

/** Supplies one value on each call. */
public interface ValueSupplier<T> {
    T get();
}
