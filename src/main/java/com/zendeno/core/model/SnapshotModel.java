package com.zendeno.core.model;

import com.zendeno.agent.probe.Probe;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.model.probes.ProfilingDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the frontend knows of a snapshot: its threads, the structures that its telemetry samples
 * and its probes, filled by the session as their data is loaded.
 */
public class SnapshotModel {
    /**
     * Copy-on-write, so a listener array can be taken while listeners are added from another
     * thread.
     */
    private final List<ProfilingDataListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ThreadRecord> threadRecords = new ArrayList<>();
    private final List<HeapStructure> structures = new ArrayList<>();
    /**
     * Keyed by probe name and iterated in the order the probes were first created.
     */
    private final Map<String, ProbeModel> probes = new LinkedHashMap<>();

    /**
     * @param listeners the listeners, or null
     */
    public SnapshotModel(ProfilingDataListener[] listeners, SnapshotContext context) {
        if (listeners != null)
            this.listeners.addAll(Arrays.asList(listeners));
    }

    public ProfilingDataListener[] getListeners() {
        return listeners.toArray(new ProfilingDataListener[0]);
    }

    public List<ThreadRecord> getThreadRecords() {
        return threadRecords;
    }

    /**
     * Linear search; the first record with the id wins, null when none has it.
     */
    public ThreadRecord findThread(long threadId) {
        for (ThreadRecord record : threadRecords)
            if (record.getThreadId() == threadId)
                return record;
        return null;
    }

    public List<HeapStructure> getStructures() {
        return structures;
    }

    public ProbeModel getOrCreateProbe(String name, Probe probe) {
        // A name seen before returns the same model; only the name is stored in a new one.
        return probes.computeIfAbsent(name, key -> new ProbeModel(key));
    }
}
