/*
 * Duration column: getValue keeps the raw number for the table, while the text formats it in
 * microseconds.
 */
package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;

/**
 * How long an event took.
 */
public class EventDurationColumn extends TreeTableColumn<ProbeEvent> {
    public EventDurationColumn() {
        super("Duration");
    }

    public Object getValue(ProbeEvent event) {
        return event.getDuration();
    }

    @Override
    public String getText(ProbeEvent event) {
        // For example, 1234567 shows as "1,234,567 µs" in an English locale.
        return String.format("%,d \u00B5s", event.getDuration());
    }
}
