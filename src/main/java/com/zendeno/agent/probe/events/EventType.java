package com.zendeno.agent.probe.events;

/**
 * What the events of a probe measure: a duration, a duration and a throughput, or a duration and
 * additional data.
 */
public enum EventType
{
    DURATION_ONLY, THROUGHPUT, FLEXIBLE
}
