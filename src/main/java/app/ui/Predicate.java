/*
 * Test on a single value, used by CollectionUtil.removeIf to choose which elements to remove.
 */
package app.ui;

public interface Predicate<T> {
    boolean test(T value);
}
