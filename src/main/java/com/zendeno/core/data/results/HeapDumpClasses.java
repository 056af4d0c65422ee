package com.zendeno.core.data.results;

import com.zendeno.core.data.HeapAggregate;

import java.util.Collection;

/**
 * The classes of a heap dump with their instances.
 */
public interface HeapDumpClasses {
    Collection<HeapAggregate> getAggregates();
}
