/*
 * Carries a thread's id, name and group name through the stream format; the no-argument
 * constructor leaves every field unset until readExternal fills it.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;

import java.io.IOException;

/**
 * A thread of the profiled VM: its id, name and the name of its group.
 */
public class ThreadInfo implements Streamable {
    private long threadId;
    private String name;
    private String groupName;

    public ThreadInfo(long threadId, String name, String groupName) {
        this.threadId = threadId;
        this.name = name;
        this.groupName = groupName;
    }

    public ThreadInfo() {
    }

    public long getThreadId() {
        return threadId;
    }

    public String getName() {
        return name;
    }

    /**
     * The fields are written as id, name, group, and readExternal must read them in that order;
     * the id goes through writeId and readId rather than writeLong, so both sides must use the
     * same pair.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeId(threadId);
        output.writeUTF(name);
        output.writeUTF(groupName);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        threadId = input.readId();
        name = input.readUTF();
        groupName = input.readUTF();
    }
}
