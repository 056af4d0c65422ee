package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.util.List;

/**
 * A probe as a snapshot describes it to the frontend: its name and its telemetries, the group
 * starts included, in the order of the probe's meta data.
 */
public class Probe
{
    private final String name;
    private final List<TelemetryDescriptor> telemetries;

    public Probe(String name, List<TelemetryDescriptor> telemetries)
    {
        this.name = name;
        this.telemetries = telemetries;
    }

    public String getName()
    {
        return name;
    }

    public List<TelemetryDescriptor> getTelemetries()
    {
        return telemetries;
    }
}
