package com.zendeno.core.model.probes;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.core.comm.SnapshotData;
import com.zendeno.core.model.ProbeTelemetry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The telemetries of a probe that one group start collects, keyed by their position. A stacked
 * group has a reference first, the total of its members, which has no samples of its own.
 */
public class ProbeGroup {
    /**
     * Linked, so iteration follows the positions 0, 1, 2 in the order the entries were put.
     */
    private final LinkedHashMap<Integer, ProbeTelemetry> entries = new LinkedHashMap<>();
    private ProbeTelemetry reference;

    /**
     * @param snapshotData the snapshot that the telemetries come from
     */
    public ProbeGroup(List<TelemetryDescriptor> telemetries, boolean hasReference, SnapshotData snapshotData) {
        List<ProbeTelemetry> members = new ArrayList<>();
        for (TelemetryDescriptor telemetry : telemetries)
            members.add(new ProbeTelemetry(telemetry));
        if (hasReference) {
            // The reference shares the member objects, so values applied to members show in its
            // sums.
            reference = new ProbeTelemetry(members);
            // The reference takes position 0, so the members start at 1.
            entries.put(0, reference);
        }
        for (ProbeTelemetry member : members)
            entries.put(entries.size(), member);
    }

    public LinkedHashMap<Integer, ProbeTelemetry> getEntries() {
        return entries;
    }

    /**
     * The total of a stacked group, else null.
     */
    public ProbeTelemetry getReference() {
        return reference;
    }
}
