package com.zendeno.frontend.views.probes;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.structures.MetaDataImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * A probe of the session as its views show it: its key (name), its meta data, the control objects
 * that are open and the earliest time of its events, which the views show times from.
 */
public class ProbeDescriptor {
    private final String probeKey;
    private final MetaDataImpl metaData;
    private Set<Integer> openControlObjects = new HashSet<>();
    /**
     * This starts at Long.MAX_VALUE so the first positive start time replaces it. Until an event
     * arrives, getTimeBase returns MAX_VALUE.
     */
    private long timeBase = Long.MAX_VALUE;

    public ProbeDescriptor(Probe probe) {
        probeKey = probe.getName();
        metaData = probe.getContext().getMetaData();
    }

    public String getProbeKey() {
        return probeKey;
    }

    public ProbeConfig getProbeConfig() {
        return metaData;
    }

    public String getTitle() {
        // The key is the fallback when the meta data has no name.
        return metaData.getName() != null ? metaData.getName() : probeKey;
    }

    public boolean isOpen(int controlObjectId) {
        return openControlObjects.contains(controlObjectId);
    }

    public void setOpenControlObjects(Set<Integer> openControlObjects) {
        // The set is held as given and replaced by each update.
        this.openControlObjects = openControlObjects;
    }

    /** The earliest start time of the events (µs), which times are shown from. */
    public long getTimeBase() {
        return timeBase;
    }

    /** An event without a start time (0) does not count. */
    public void updateTimeBase(long startTime) {
        // For example, start times 500, 0 and 300 leave the base at 300.
        if (startTime > 0)
            timeBase = Math.min(timeBase, startTime);
    }
}
