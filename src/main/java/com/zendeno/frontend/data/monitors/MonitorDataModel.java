package com.zendeno.frontend.data.monitors;

import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.monitors.ProfilingInfo;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ProfilingSession;

/**
 * The monitor events of the window's session, as one kind of record.
 */
public abstract class MonitorDataModel {
    private final ProfilerWindow window;
    /**
     * Null until the first load.
     */
    private MonitorData data;

    protected MonitorDataModel(ProfilerWindow window) {
        this.window = window;
    }

    /**
     * Reads the session's monitor events; a snapshot file, which does not change, is read once.
     */
    public MonitorData load() {
        ProfilingSession session = window.getSession();
        // A live session is read again on every call, a snapshot only on the first call.
        if (data == null || session.isLive())
            data = create((MonitorEventData) session.execute(Command.MONITOR_EVENTS), new ProfilingInfo(session.getCallStacks()));
        return data;
    }

    protected abstract MonitorData create(MonitorEventData events, ProfilingInfo profilingInfo);
}
