package com.zendeno.core.model;

import com.zendeno.agent.probe.structures.TelemetryDescriptor;

import java.util.Arrays;
import java.util.List;

/**
 * The values of a probe telemetry with their times. The total of a stacked group has no descriptor
 * and no values of its own: its values are the sums of its parts.
 */
public class ProbeTelemetry {
    private final TelemetryDescriptor descriptor;
    private final List<ProbeTelemetry> parts;
    private int[] values = new int[0];
    private int[] dates = new int[0];

    public ProbeTelemetry(TelemetryDescriptor descriptor) {
        this.descriptor = descriptor;
        this.parts = null;
    }

    public ProbeTelemetry(List<ProbeTelemetry> parts) {
        this.descriptor = null;
        this.parts = parts;
    }

    /**
     * @param dates  the probe telemetries' timeline
     * @param offset the index in the timeline of the time of the first value
     */
    public void apply(int[] values, int[] dates, int offset) {
        this.values = values;
        // Copies the slice of the timeline that matches the values: offset 2 with three values
        // takes dates[2..4]. A timeline shorter than offset plus length is padded with 0.
        this.dates = Arrays.copyOfRange(dates, offset, offset + values.length);
    }

    public TelemetryDescriptor getDescriptor() {
        return descriptor;
    }

    public int[] getValues() {
        if (parts == null)
            return values;
        // The first part sets the length; longer parts are cut, shorter parts add nothing past
        // their end, and no parts gives an empty array.
        int[] sums = new int[parts.isEmpty() ? 0 : parts.get(0).values.length];
        for (ProbeTelemetry part : parts)
            for (int i = 0; i < sums.length && i < part.values.length; i++)
                sums[i] += part.values[i];
        return sums;
    }

    public int[] getDates() {
        // A total takes its first part's times, so all parts are read as sharing one timeline.
        return parts == null || parts.isEmpty() ? dates : parts.get(0).dates;
    }
}
