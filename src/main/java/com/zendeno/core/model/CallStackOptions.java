package com.zendeno.core.model;

/**
 * How allocations are recorded with their call stacks: every rate-th allocation.
 */
public class CallStackOptions {
    /**
     * A rate of 1 records every allocation; 10 records one in ten.
     */
    private final int rate;

    public CallStackOptions(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }
}
