package com.zendeno.frontend.comparison;

import com.zendeno.core.data.results.RecordedHeapUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded allocations of the snapshots that a comparison of objects reads, in the order read.
 */
public class RecordingCollector {
    private final List<RecordedHeapUsage> recordings = new ArrayList<>();

    /**
     * @param source the comparison's data source, which makes a new collector on each settings load
     */
    public RecordingCollector(ComparisonDataSource source) {
    }

    /**
     * Keeps every recording as given, duplicates too, in the order collect is called; nothing is
     * merged or dropped.
     */
    public void collect(RecordedHeapUsage recording) {
        recordings.add(recording);
    }
}
