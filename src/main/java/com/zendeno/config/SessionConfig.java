package com.zendeno.config;

import com.zendeno.core.model.CallStackOptions;
import com.zendeno.core.model.options.ProfilingMode;

/**
 * The recording settings of the window's session.
 */
public class SessionConfig {
    private CallStackOptions allocationOptions = new CallStackOptions(10);

    /** The agent takes call stacks by instrumentation only. */
    public ProfilingMode getProfilingMode() {
        return ProfilingMode.INSTRUMENTATION;
    }

    /** The recording options of allocations: the allocation options. */
    public CallStackOptions getRecordingOptions() {
        // This is the same object that getAllocationOptions returns, so a change through either
        // getter shows in both, and setAllocationOptions replaces it for both.
        return allocationOptions;
    }

    public CallStackOptions getAllocationOptions() {
        return allocationOptions;
    }

    public void setAllocationOptions(CallStackOptions allocationOptions) {
        this.allocationOptions = allocationOptions;
    }
}
