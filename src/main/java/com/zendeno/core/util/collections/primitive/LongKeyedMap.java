package com.zendeno.core.util.collections.primitive;

import java.util.Collection;

/**
 * A map with long keys.
 */
public interface LongKeyedMap<T> {
    /**
     * Null when the key is absent.
     */
    T get(long key);

    /**
     * Returns the value the key had before, or null.
     */
    T put(long key, T value);

    /**
     * A stored null cannot be told apart from an absent key through get.
     */
    Collection<T> values();
}
