package com.zendeno.core.comm.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.data.CallTree;

import java.io.IOException;
import java.util.Map;

/**
 * Answers CPU_CALL_TREE: the call tree of the instrumented methods with the names of their ids,
 * written as the snapshot's call tree section.
 */
public class CpuCallTreeData extends CommandResult {
    /**
     * Reading and writing go straight to the section, so this answer has the same bytes as the
     * call tree section of a snapshot.
     */
    private final CallTreeSection section;

    public CpuCallTreeData(CallTreeSection section) {
        this.section = section;
    }

    /**
     * The empty section has null names and root, so both getters return null until readExternal
     * has run.
     */
    public CpuCallTreeData() {
        this(new CallTreeSection());
    }

    public CallTree getCallStackTree() {
        return section.getRoot();
    }

    public Map<Integer, String> getNames() {
        return section.getNames();
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        section.writeExternal(output, version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        section.readExternal(input, version);
    }
}
