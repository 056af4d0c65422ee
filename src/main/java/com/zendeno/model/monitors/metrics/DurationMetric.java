package com.zendeno.model.monitors.metrics;

/**
 * The scale of durations: the largest one, which a duration is shown in proportion to.
 */
public class DurationMetric {
    private final long max;

    /**
     * Not checked: a max of 0 or less is kept as given.
     */
    public DurationMetric(long max) {
        this.max = max;
    }

    public long getMax() {
        return max;
    }
}
