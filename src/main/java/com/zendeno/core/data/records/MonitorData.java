/*
 * Base of the monitor records: keeps the ProfilingInfo given at construction and leaves it to each
 * subclass to decide whether it holds any events.
 */
package com.zendeno.core.data.records;

import com.zendeno.core.monitors.ProfilingInfo;

/**
 * Monitor events, with what they refer to.
 */
public abstract class MonitorData extends ProfilingData {
    private final ProfilingInfo profilingInfo;

    protected MonitorData(ProfilingInfo profilingInfo) {
        this.profilingInfo = profilingInfo;
    }

    public ProfilingInfo getProfilingInfo() {
        return profilingInfo;
    }

    public abstract boolean hasEvents();
}
