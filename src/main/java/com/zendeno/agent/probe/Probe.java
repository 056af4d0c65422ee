package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.util.List;

/**
 * A probe as a snapshot describes it to the frontend: its name, its telemetries, the group
 * starts included, in the order of the probe's meta data, and its context with what it recorded:
 * the agent's own context, or the one read back from the snapshot.
 */
public class Probe
{
    private final String name;
    private final List<TelemetryDescriptor> telemetries;
    private final ProbeContextImpl context;

    public Probe(String name, List<TelemetryDescriptor> telemetries, ProbeContextImpl context)
    {
        this.name = name;
        // The list is held as passed, so later changes to it show through.
        this.telemetries = telemetries;
        // Either the agent's own context or the one read back from a snapshot.
        this.context = context;
    }

    public String getName()
    {
        return name;
    }

    public List<TelemetryDescriptor> getTelemetries()
    {
        return telemetries;
    }

    public ProbeContextImpl getContext()
    {
        return context;
    }
}
