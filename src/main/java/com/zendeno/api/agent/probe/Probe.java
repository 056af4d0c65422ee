package com.zendeno.api.agent.probe;

/**
 * A probe of the agent: it tells what it records by its meta data.
 */
public interface Probe
{
    /**
     * The meta data decides which of payloads, events and telemetry the probe records.
     */
    ProbeMetaData getMetaData();
}
