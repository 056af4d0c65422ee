package com.zendeno.core.util.collections.longs;

import java.util.Arrays;

/**
 * A list of long values in the order they were added.
 */
public class LongList implements LongCollection {
    private long[] values = new long[8];
    private int size;

    public void add(long value) {
        if (size == values.length)
            values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public long[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
