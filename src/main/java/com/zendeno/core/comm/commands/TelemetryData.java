/*
 * Streams the structure descriptions and then one row of longs per sample. A row has no length
 * prefix, so readExternal derives its length from the fixed values plus one per structure it has
 * just read.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.data.HeapStructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers TELEMETRY_DATA: what the telemetry samples (the structures) and a row per sample.
 */
public class TelemetryData extends CommandResult {
    private HeapStructure[] structures;
    private List<TelemetryEntry> entries;

    public TelemetryData(HeapStructure[] structures, List<TelemetryEntry> entries) {
        this.structures = structures;
        this.entries = entries;
    }

    public TelemetryData() {
    }

    public HeapStructure[] getStructures() {
        return structures;
    }

    public List<TelemetryEntry> getEntries() {
        return entries;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        HeapStructure.writeArray(output, structures, version);
        // Each row must hold exactly FIXED_VALUES + structures.length values, for example 4 + 3 =
        // 7 longs with three structures; otherwise the reader's rows fall out of step.
        output.writeInt(entries.size());
        for (TelemetryEntry entry : entries)
            for (long value : entry.row)
                output.writeLong(value);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        structures = HeapStructure.readArray(input, version);
        entries = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) {
            long[] row = new long[TelemetryEntry.FIXED_VALUES + structures.length];
            for (int j = 0; j < row.length; j++)
                row[j] = input.readLong();
            entries.add(new TelemetryEntry(row));
        }
    }

    /**
     * One sample: its time (ms since the epoch), the heap size, the free heap, the thread count and
     * a value per structure.
     */
    public static class TelemetryEntry {
        /**
         * The count of leading values before the per-structure ones; the getters' indexes 1 and 2
         * fall among these.
         */
        static final int FIXED_VALUES = 4;

        private final long[] row;

        public TelemetryEntry(long[] row) {
            this.row = row;
        }

        public long getHeapSize() {
            return row[1];
        }

        public long getFreeHeap() {
            return row[2];
        }
    }
}
