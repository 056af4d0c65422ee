package com.zendeno.frontend.data.monitors;

import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.data.records.CurrentMonitorData;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.monitors.ProfilingInfo;
import com.zendeno.frontend.ProfilerWindow;

/**
 * The threads that wait for a monitor now, or when the snapshot was saved.
 */
public class CurrentMonitorDataModel extends MonitorDataModel {
    public CurrentMonitorDataModel(ProfilerWindow window) {
        super(window);
    }

    /**
     * Keeps only the current waits of the events; load keeps the result for as long as a snapshot
     * is shown.
     */
    protected MonitorData create(MonitorEventData events, ProfilingInfo profilingInfo) {
        return new CurrentMonitorData(events.getCurrent(), profilingInfo);
    }
}
