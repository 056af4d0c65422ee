package com.zendeno.core.data;

/**
 * Events of a profiling session that the GUI's actions cause.
 */
public enum ProfilerEvent {
    METHOD_STATS_START,
    METHOD_STATS_STOP
}
