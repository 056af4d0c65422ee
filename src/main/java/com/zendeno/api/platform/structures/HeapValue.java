package com.zendeno.api.platform.structures;

/**
 * The instances of a class on the heap.
 */
public interface HeapValue {
    long getInstanceCount();

    /**
     * Shallow size counts only the instances themselves, not the objects they reference.
     */
    long getShallowSize();
}
