package com.zendeno.frontend.comparison.table;

import com.zendeno.frontend.comparison.SnapshotEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a comparison compares: the snapshots, the first and the second, and its options by name.
 */
public class ComparisonInput {
    /**
     * The map itself, not a copy, is handed out, so callers add and change options in place;
     * insertion order is kept.
     */
    private final Map<String, ComparisonOption> options = new LinkedHashMap<>();
    /**
     * Empty until set; the list is kept as given, not copied.
     */
    private List<SnapshotEntry> snapshots = List.of();

    public Map<String, ComparisonOption> getOptions() {
        return options;
    }

    public List<SnapshotEntry> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<SnapshotEntry> snapshots) {
        this.snapshots = snapshots;
    }
}
