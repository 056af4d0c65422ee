package com.zendeno.core.data.results;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.util.Set;

/**
 * The recorded allocations of a session: the objects still alive and those collected.
 */
public interface RecordedHeapUsage {
    Set<HeapAggregate> getLiveAggregates();

    Set<HeapAggregate> getCollectedAggregates();

    /**
     * The classes of the aggregates by id.
     */
    LongKeyedMap<MethodInfo> getMethodInfos();
}
