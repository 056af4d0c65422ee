/*
 * Builds monitor records from the history part of the window session's monitor events. The stale
 * flag is only stored here, for callers to set and read; load does not consult it.
 */
package com.zendeno.frontend.data.monitors;

import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.data.records.MonitorHistoryData;
import com.zendeno.core.monitors.ProfilingInfo;
import com.zendeno.frontend.ProfilerWindow;

/**
 * The monitor events that ended; stale when the live session may hold newer ones.
 */
public class MonitorHistoryDataModel extends MonitorDataModel {
    private boolean stale;

    public MonitorHistoryDataModel(ProfilerWindow window) {
        super(window);
    }

    protected MonitorData create(MonitorEventData events, ProfilingInfo profilingInfo) {
        return new MonitorHistoryData(events.getHistory(), profilingInfo);
    }

    public boolean isStale() {
        return stale;
    }

    public void setStale(boolean stale) {
        this.stale = stale;
    }
}
