/*
 * Carries one JavaAgentRecordParameters object over the stream: writing hands it to its own
 * writeCustom through a PointerDataOutputStream wrapper, and reading builds a fresh object and
 * fills it through readCustom with the matching input wrapper.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.java.JavaAgentRecordParameters;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.PointerDataOutputStream;

import java.io.IOException;

/**
 * The recording settings of the profiled VM, as the frontend sends them to the agent.
 */
public class Configuration implements Streamable {
    /**
     * Null after the no-argument constructor until readExternal sets it; writeExternal needs it
     * set.
     */
    private JavaAgentRecordParameters recordParameters;

    public Configuration(JavaAgentRecordParameters recordParameters) {
        this.recordParameters = recordParameters;
    }

    public Configuration() {
    }

    public JavaAgentRecordParameters getRecordParameters() {
        return recordParameters;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        // The version goes on to writeCustom unchanged, so readCustom must get the same version to
        // read the fields back.
        recordParameters.writeCustom(new PointerDataOutputStream(output), version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        recordParameters = new JavaAgentRecordParameters();
        recordParameters.readCustom(new PointerDataInputStream(input), version);
    }
}
