package com.zendeno.core.util.collections.primitive;

/**
 * A map from long keys to int values.
 */
public interface LongIntMap {
    /**
     * 0 when the key is absent.
     */
    int get(long key);

    /**
     * Returns the value the key had before, or 0.
     */
    int put(long key, int value);
}
