/*
 * Holds one telemetry's values, one int per sample, and streams them as a count followed by each
 * value; readExternal replaces the array with a new one of the count it reads.
 */
package com.zendeno.agent.util.data.series;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

/**
 * The values of one telemetry, one per sample.
 */
public class SampleSeries implements Streamable {
    private int[] values;

    public SampleSeries(int[] values) {
        this.values = values;
    }

    public SampleSeries() {
    }

    public int[] getValues() {
        return values;
    }

    /**
     * Needs values to be set first, by the array constructor or readExternal; for three samples it
     * writes four ints, the count 3 and then the values.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(values.length);
        for (int value : values)
            output.writeInt(value);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        values = new int[input.readInt()];
        for (int i = 0; i < values.length; i++)
            values[i] = input.readInt();
    }
}
