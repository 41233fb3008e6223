/*
 * Callback that produces a value on demand, used by CollectionUtil.getOrCreate.
 */
package app.ui;

public interface Factory<V> {
    V make();
}
