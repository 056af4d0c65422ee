package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.util.data.series.SampleSeries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers GET_PROBE_TELEMETRIES_DATA: the times of the probe telemetry samples, relative values
 * (the agent's ticks in 10 ms since its first probe sample) that the session shifts by the
 * snapshot's timestamp / 10000, and for each probe with telemetry values the index of its first
 * sample in that timeline (its offset) with one series per telemetry that is no group start, in
 * the order of the probe's descriptors.
 */
public class ProbeTelemetriesData extends CommandResult {
    private SampleSeries timeline;
    private List<ProbeEntry> entries;

    public ProbeTelemetriesData(SampleSeries timeline, List<ProbeEntry> entries) {
        this.timeline = timeline;
        this.entries = entries;
    }

    public ProbeTelemetriesData() {
    }

    public SampleSeries getTimeline() {
        return timeline;
    }

    public List<ProbeEntry> getEntries() {
        return entries;
    }

    /**
     * The timeline, then the number of entries, each as probe name, offset, series count and its
     * series; readExternal reads the same order.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        timeline.writeExternal(output, version);
        output.writeInt(entries.size());
        for (ProbeEntry entry : entries) {
            output.writeUTF(entry.probeName);
            // The index of the probe's first sample in the timeline: offset 3 puts its first value
            // at the fourth time.
            output.writeInt(entry.offset);
            output.writeInt(entry.samples.length);
            for (SampleSeries series : entry.samples)
                series.writeExternal(output, version);
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        timeline = new SampleSeries();
        timeline.readExternal(input, version);
        entries = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) {
            String probeName = input.readUTF();
            int offset = input.readInt();
            // Each series is read in full before the next.
            SampleSeries[] samples = new SampleSeries[input.readInt()];
            for (int j = 0; j < samples.length; j++) {
                samples[j] = new SampleSeries();
                samples[j].readExternal(input, version);
            }
            entries.add(new ProbeEntry(probeName, offset, samples));
        }
    }

    /**
     * One probe's telemetry values; the array is kept as passed, not copied, so changes to it show
     * through getSamples.
     */
    public static class ProbeEntry {
        private final String probeName;
        private final int offset;
        private final SampleSeries[] samples;

        public ProbeEntry(String probeName, int offset, SampleSeries[] samples) {
            this.probeName = probeName;
            this.offset = offset;
            this.samples = samples;
        }

        public String getProbeName() {
            return probeName;
        }

        public int getOffset() {
            return offset;
        }

        public SampleSeries[] getSamples() {
            return samples;
        }
    }
}
