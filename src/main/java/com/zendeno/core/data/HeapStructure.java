package com.zendeno.core.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

/**
 * A part of the VM that telemetry samples: a memory pool, a garbage collector or the CPU, with
 * the kind of its values (the group of the agent's telemetry description) and its maximum, -1 for
 * none.
 */
public class HeapStructure implements Streamable {
    private String name;
    private int type;
    private long max;

    public HeapStructure(String name, int type, long max) {
        this.name = name;
        this.type = type;
        this.max = max;
    }

    /**
     * For readExternal and readArray, which fill the fields from the stream.
     */
    public HeapStructure() {
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getMax() {
        return max;
    }

    /**
     * Stream layout: name as UTF, type as int, max as long; readExternal must read in the same
     * order. The version is not used.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeUTF(name);
        output.writeInt(type);
        output.writeLong(max);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        name = input.readUTF();
        type = input.readInt();
        max = input.readLong();
    }

    public static void writeArray(StreamOutput output, HeapStructure[] structures, int version) throws IOException {
        // Count first, then each structure; readArray sizes its array by the count, and a negative
        // count throws NegativeArraySizeException.
        output.writeInt(structures.length);
        for (HeapStructure structure : structures)
            structure.writeExternal(output, version);
    }

    public static HeapStructure[] readArray(StreamInput input, int version) throws IOException {
        HeapStructure[] structures = new HeapStructure[input.readInt()];
        for (int i = 0; i < structures.length; i++) {
            structures[i] = new HeapStructure();
            structures[i].readExternal(input, version);
        }
        return structures;
    }
}
