package com.zendeno.api.agent.probe;

/**
 * The unit of a probe telemetry's values.
 */
public enum Unit {
    PLAIN,
    PERCENT,
    BYTES,
    MICROSECONDS
}
