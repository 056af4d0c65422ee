/*
 * Keeps its own copy of the event list and reads it only inside synchronized methods, so copies
 * and summaries each see one consistent state.
 */
package com.zendeno.core.data.records;

import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.core.monitors.ProfilingInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The monitor events that ended in a recording, oldest first.
 */
public class MonitorHistoryData extends MonitorData {
    private final List<MonitorEvent> events;

    public MonitorHistoryData(List<MonitorEvent> events, ProfilingInfo profilingInfo) {
        super(profilingInfo);
        this.events = new ArrayList<>(events);
    }

    /**
     * Adds the events to the list, the newest first if asked.
     */
    public synchronized void copyEvents(List<MonitorEvent> target, boolean newestFirst) {
        // Reversing a copy keeps the held list oldest first for every later call.
        List<MonitorEvent> copy = new ArrayList<>(events);
        if (newestFirst)
            Collections.reverse(copy);
        target.addAll(copy);
    }

    public synchronized boolean hasEvents() {
        return !events.isEmpty();
    }

    public synchronized ProfilingSummary getSummary() {
        // Every event that is not BLOCKING counts as waiting: with five events, two of them
        // BLOCKING, the summary reads "2 blocking" and "3 waiting", in that order.
        long blocking = events.stream().filter(e -> e.getType() == MonitorEvent.BLOCKING).count();
        return new ProfilingSummary(List.of(new ProfilingSummary.Item("blocking", blocking),
            new ProfilingSummary.Item("waiting", events.size() - blocking)));
    }
}
