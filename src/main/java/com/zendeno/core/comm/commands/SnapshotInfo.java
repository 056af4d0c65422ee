package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.io.IOException;

/**
 * What the agent saved: the snapshot's name and its type (1 for recorded data).
 */
public class SnapshotInfo implements Streamable {
    private String name;
    private int type;
    private LongKeyedMap<MethodInfo> methodInfos;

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

    /**
     * The classes that the snapshot's heap data names, by id; the session sets them, they are not
     * part of the file's section.
     */
    public LongKeyedMap<MethodInfo> getMethodInfos() {
        return methodInfos;
    }

    public void setMethodInfos(LongKeyedMap<MethodInfo> methodInfos) {
        this.methodInfos = methodInfos;
    }

    /**
     * Only the name and then the type go to the stream.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeUTF(name);
        output.writeInt(type);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        name = input.readUTF();
        type = input.readInt();
    }
}
