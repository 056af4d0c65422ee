package com.zendeno.core.heap;

/**
 * The totals of a heap dump.
 */
public class HeapStatistics {
    /**
     * Summed shallow sizes; a long, as the sum over many objects can pass the int range.
     */
    private final long totalSize;

    public HeapStatistics(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * The shallow sizes of all objects, in bytes.
     */
    public long getTotalSize() {
        return totalSize;
    }
}
