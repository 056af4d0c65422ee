package com.zendeno.core.util.metrics;

import java.util.Set;

/**
 * The classes whose values a row of the heap views shows.
 */
public interface MetricSet {
    /**
     * The class ids the row covers; a row for one class holds one.
     */
    Set<Long> getClassIds();
}
