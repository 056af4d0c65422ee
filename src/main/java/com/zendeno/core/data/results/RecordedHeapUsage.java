package com.zendeno.core.data.results;

import com.zendeno.core.data.HeapAggregate;

import java.util.Set;

/**
 * The recorded allocations of a session: the objects still alive and those collected.
 */
public interface RecordedHeapUsage {
    Set<HeapAggregate> getLiveAggregates();

    Set<HeapAggregate> getCollectedAggregates();
}
