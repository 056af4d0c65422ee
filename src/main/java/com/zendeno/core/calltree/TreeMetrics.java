package com.zendeno.core.calltree;

/**
 * The values of a call tree node in an async call tree.
 */
public interface TreeMetrics {
    long getAsyncValue();

    int getAsyncCount();

    int getSuspendedCount();

    boolean isExecuted();

    boolean isCumulated();

    int getCount();

    long getValue();

    /**
     * The whole value of the node; its async value is a part of it.
     */
    default long getTotalValue() {
        // The default adds nothing to getValue, which already holds the async value.
        return getValue();
    }
}
