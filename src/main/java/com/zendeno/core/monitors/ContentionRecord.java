/*
 * Collects the monitor events of one monitor and keeps running counts and summed durations for
 * blocking and for waiting as each event is added.
 */
package com.zendeno.core.monitors;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor events of one monitor, counted and summed by kind (ms).
 */
public class ContentionRecord {
    private final String description;
    private final List<MonitorEvent> events = new ArrayList<>();
    private long blockCount;
    private long blockDuration;
    private long waitCount;
    private long waitDuration;

    public ContentionRecord(String description) {
        this.description = description;
    }

    public void add(MonitorEvent event) {
        events.add(event);
        // Any type other than BLOCKING counts as a wait. Each duration is added as it stands when
        // the event is added, so a later setDuration on that event leaves the sums unchanged. For
        // example, blocking events of 3 and 5 ms give blockCount 2 and blockDuration 8.
        if (event.getType() == MonitorEvent.BLOCKING) {
            blockCount++;
            blockDuration += event.getDuration();
        } else {
            waitCount++;
            waitDuration += event.getDuration();
        }
    }

    public String getDescription() {
        return description;
    }

    public List<MonitorEvent> getEvents() {
        return events;
    }

    public long getBlockCount() {
        return blockCount;
    }

    public long getBlockDuration() {
        return blockDuration;
    }

    public long getWaitCount() {
        return waitCount;
    }

    public long getWaitDuration() {
        return waitDuration;
    }
}
