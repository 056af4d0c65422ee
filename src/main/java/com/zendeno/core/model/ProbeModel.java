package com.zendeno.core.model;

import com.zendeno.agent.probe.Probe;
import com.zendeno.core.model.probes.ProbeGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe of the model with its telemetry groups, which are built on first use.
 */
public class ProbeModel {
    private final String name;
    private final Probe probe;
    private final List<ProbeGroup> groups = new ArrayList<>();

    public ProbeModel(String name, Probe probe) {
        this.name = name;
        this.probe = probe;
    }

    public String getName() {
        return name;
    }

    public Probe getProbe() {
        return probe;
    }

    public List<ProbeGroup> getGroups() {
        return groups;
    }
}
