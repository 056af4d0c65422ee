package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

/**
 * What the agent saved: the snapshot's name and its type (1 for recorded data).
 */
public class SnapshotInfo implements Streamable {
    private String name;
    private int type;

    public SnapshotInfo(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public SnapshotInfo() {
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeUTF(name);
        output.writeInt(type);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        name = input.readUTF();
        type = input.readInt();
    }
}
