package com.zendeno.core.util.collections.primitive;

/**
 * Iterates over the elements of an indexed collection with their indexes; advance moves to the
 * next element before index and value read it.
 */
public interface IndexedIterator<T> {
    boolean hasNext();

    /**
     * Call before the first index or value; hasNext tells whether another advance is allowed.
     */
    void advance();

    int index();

    T value();
}
