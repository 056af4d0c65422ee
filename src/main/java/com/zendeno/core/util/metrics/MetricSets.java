/*
 * Builds a DefaultMetricSet holding only the given class id; callers may add more ids to it.
 */
package com.zendeno.core.util.metrics;

import com.zendeno.core.util.metrics.sets.DefaultMetricSet;

public class MetricSets {
    public static MetricSet forClass(long classId) {
        DefaultMetricSet result = new DefaultMetricSet();
        result.getClassIds().add(classId);
        return result;
    }
}
