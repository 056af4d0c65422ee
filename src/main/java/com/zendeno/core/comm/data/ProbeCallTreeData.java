package com.zendeno.core.comm.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.data.CallTree;

import java.io.IOException;

/**
 * The call tree of a probe's payloads, which AgentCommunication builds from the agent's probes and
 * call stacks; it writes itself as a call tree section.
 */
public class ProbeCallTreeData extends CommandResult {
    /**
     * No empty constructor, so a section must always be passed in. readExternal replaces that
     * section's names and root in place.
     */
    private final CallTreeSection section;

    public ProbeCallTreeData(CallTreeSection section) {
        this.section = section;
    }

    public CallTree getCallStackTree() {
        return section.getRoot();
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        section.writeExternal(output, version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        section.readExternal(input, version);
    }
}
