package com.zendeno.api.agent.probe;

/**
 * A probe with custom telemetries: at each sample it fills one value per custom telemetry.
 */
public interface TelemetryProbe extends Probe
{
    /**
     * Fills the given array in place for the current sample, one slot per custom telemetry.
     */
    void fillTelemetryData(ProbeContext context, int[] data);
}
