package com.zendeno.core.model;

import com.zendeno.core.model.probes.ProbeGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe of the model with its telemetry groups, which are built on first use.
 */
public class ProbeModel {
    private final String name;
    /**
     * Empty when created; getGroups returns this list itself, so callers add groups through it.
     */
    private final List<ProbeGroup> groups = new ArrayList<>();

    public ProbeModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ProbeGroup> getGroups() {
        return groups;
    }
}
