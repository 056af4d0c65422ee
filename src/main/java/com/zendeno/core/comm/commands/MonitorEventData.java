/*
 * Writes the current waits and then the history as two count-prefixed lists, each event through
 * its own write, and reads them back in the same order through the MonitorEvent stream
 * constructor.
 */
package com.zendeno.core.comm.commands;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.core.monitors.MonitorEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers MONITOR_EVENTS: the threads that wait for a monitor now, and the waits that ended
 * (the monitor history), oldest first.
 */
public class MonitorEventData extends CommandResult {
    private List<MonitorEvent> current = new ArrayList<>();
    private List<MonitorEvent> history = new ArrayList<>();

    public MonitorEventData(List<MonitorEvent> current, List<MonitorEvent> history) {
        this.current = current;
        this.history = history;
    }

    public MonitorEventData() {
    }

    public List<MonitorEvent> getCurrent() {
        return current;
    }

    public List<MonitorEvent> getHistory() {
        return history;
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        // List.of fixes the order as current then history, and readExternal walks the lists in the
        // same order; List.of also throws on a null element, so both fields must be non-null.
        for (List<MonitorEvent> events : List.of(current, history)) {
            output.writeInt(events.size());
            for (MonitorEvent event : events)
                event.write(output);
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        for (List<MonitorEvent> events : List.of(current, history)) {
            // Reading appends to the existing lists, which the no-argument constructor creates
            // empty; on an instance built with lists, the events read would follow those already
            // there.
            for (int i = input.readInt(); i > 0; i--)
                events.add(new MonitorEvent(input));
        }
    }
}
