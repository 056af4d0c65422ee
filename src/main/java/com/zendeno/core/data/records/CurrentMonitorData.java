/*
 * Copies the events at construction, so later changes to the caller's list do not show here;
 * getEvents hands out that internal list itself, not a further copy.
 */
package com.zendeno.core.data.records;

import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.core.monitors.ProfilingInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The threads that wait for a monitor at one time.
 */
public class CurrentMonitorData extends MonitorData {
    private final ArrayList<MonitorEvent> events;

    public CurrentMonitorData(List<MonitorEvent> events, ProfilingInfo profilingInfo) {
        super(profilingInfo);
        this.events = new ArrayList<>(events);
    }

    public ArrayList<MonitorEvent> getEvents() {
        return events;
    }

    public boolean hasEvents() {
        return !events.isEmpty();
    }
}
