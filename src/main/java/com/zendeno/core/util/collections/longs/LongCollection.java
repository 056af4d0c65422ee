package com.zendeno.core.util.collections.longs;

/**
 * A collection of long values.
 */
public interface LongCollection {
    void add(long value);

    long[] toArray();
}
