/*
 * Takes the largest block duration and the largest wait duration over a list of contention
 * records, and hands each out as a new DurationMetric, the scale that durations are drawn against.
 */
package com.zendeno.model.monitors;

import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.model.monitors.metrics.DurationMetric;

import java.util.List;

/**
 * The scales of the block and wait durations of contention records.
 */
public class ContentionStatistics {
    private long maxBlockDuration;
    private long maxWaitDuration;

    /**
     * Both maxima start at 0, so an empty list yields scales of 0.
     */
    public ContentionStatistics(List<ContentionRecord> records) {
        for (ContentionRecord record : records) {
            maxBlockDuration = Math.max(maxBlockDuration, record.getBlockDuration());
            maxWaitDuration = Math.max(maxWaitDuration, record.getWaitDuration());
        }
    }

    public DurationMetric getBlockDurationMetric() {
        return new DurationMetric(maxBlockDuration);
    }

    public DurationMetric getWaitDurationMetric() {
        return new DurationMetric(maxWaitDuration);
    }
}
