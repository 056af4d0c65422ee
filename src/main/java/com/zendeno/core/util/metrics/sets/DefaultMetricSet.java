/*
 * Keeps class ids in a HashSet, so adding another set forms their union and stores duplicates
 * once; getClassIds returns that live set.
 */
package com.zendeno.core.util.metrics.sets;

import com.zendeno.core.util.metrics.MetricSet;

import java.util.HashSet;
import java.util.Set;

public class DefaultMetricSet implements MetricSetBuilder {
    private final Set<Long> classIds = new HashSet<Long>();

    public Set<Long> getClassIds() {
        return classIds;
    }

    public void add(MetricSet metricSet) {
        classIds.addAll(metricSet.getClassIds());
    }
}
