package com.zendeno.api.agent;

/**
 * What a probe tracks of its objects: the times, the throughput or the count of the events.
 */
public enum ProbeValueType
{
    /**
     * Reordering these constants changes their ordinal values and compareTo order.
     */
    TIMES, THROUGHPUT, COUNT
}
