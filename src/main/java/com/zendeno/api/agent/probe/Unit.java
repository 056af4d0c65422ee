package com.zendeno.api.agent.probe;

/**
 * The unit of a telemetry's values.
 */
public enum Unit
{
    /**
     * Declaration order fixes the ordinal of each unit.
     */
    PLAIN, PERCENT, BYTES, MICROSECONDS
}
