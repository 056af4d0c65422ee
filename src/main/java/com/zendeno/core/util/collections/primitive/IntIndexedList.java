package com.zendeno.core.util.collections.primitive;

/**
 * A list whose elements are set by index.
 */
public interface IntIndexedList<T> {
    /**
     * Returns the element that was at the index before.
     */
    T put(int index, T value);
}
