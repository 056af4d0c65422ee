/*
 * Writes the thread count, each ThreadInfo through its own writeExternal, then the structure array
 * through HeapStructure.writeArray; readExternal reads the same sequence back, creating each
 * ThreadInfo empty before filling it.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.data.ThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers THREAD_DESCRIPTIONS: the threads of the profiled VM, with the structures that come with
 * them.
 */
public class ThreadDescriptions extends CommandResult {
    private List<ThreadInfo> threads;
    private HeapStructure[] structures;

    public ThreadDescriptions(List<ThreadInfo> threads, HeapStructure[] structures) {
        this.threads = threads;
        this.structures = structures;
    }

    public ThreadDescriptions() {
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    public HeapStructure[] getStructures() {
        return structures;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(threads.size());
        for (ThreadInfo thread : threads)
            thread.writeExternal(output, version);
        // The structures come after the threads, so the reader reaches them only once every thread
        // record is consumed; changing the order on one side only would misread both parts.
        HeapStructure.writeArray(output, structures, version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        // Reading replaces both fields with new objects and leaves any lists given to the
        // constructor untouched.
        threads = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) {
            ThreadInfo thread = new ThreadInfo();
            thread.readExternal(input, version);
            threads.add(thread);
        }
        structures = HeapStructure.readArray(input, version);
    }
}
