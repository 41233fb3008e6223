/*
 * Static map, string and collection helpers that take the package's Factory and Predicate
 * interfaces as callbacks.
 */
package app.ui;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtil {
    /**
     * A key mapped to null counts as absent, so the factory runs and its result replaces the null.
     * A null result is stored too, so the factory runs again on the next call.
     */
    public static <K, V> V getOrCreate(Map<K, V> map, K key, Factory<V> factory) {
        V value = map.get(key);
        if (value == null) {
            value = factory.make();
            map.put(key, value);
        }
        return value;
    }

    /**
     * Unlike Map.getOrDefault, a key that is present with a null value also yields the default.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * An empty iterable gives an empty string, and a null element is appended as "null".
     */
    public static String join(String separator, Iterable<? extends CharSequence> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (CharSequence seq : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(seq);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Needs an iterator that supports remove; returns true if at least one element was removed.
     */
    public static <T> boolean removeIf(Collection<T> collection, Predicate<T> predicate) {
        boolean removed = false;
        Iterator<T> iter = collection.iterator();
        while (iter.hasNext()) {
            if (predicate.test(iter.next())) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }
}
