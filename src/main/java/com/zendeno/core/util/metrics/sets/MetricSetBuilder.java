package com.zendeno.core.util.metrics.sets;

import com.zendeno.core.util.metrics.MetricSet;

/**
 * A metric set that grows by the union with other sets.
 */
public interface MetricSetBuilder extends MetricSet {
    /**
     * Adds the other set's class ids to this one; duplicates count once.
     */
    void add(MetricSet metricSet);
}
