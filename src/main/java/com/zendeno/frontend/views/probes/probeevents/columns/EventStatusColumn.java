/*
 * Status column that asks the probe descriptor whether an event's control object is open. Each
 * accepted probe update replaces the descriptor's set of open ids.
 */
package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;
import com.zendeno.frontend.views.probes.ProbeDescriptor;

/**
 * Whether the control object of an event is open or closed.
 */
public class EventStatusColumn extends TreeTableColumn<ProbeEvent> {
    private final ProbeDescriptor probe;

    public EventStatusColumn(ProbeDescriptor probe) {
        super("Status");
        this.probe = probe;
    }

    public Object getValue(ProbeEvent event) {
        // A source id of 0 gets a blank cell instead of open or closed.
        return event.getSourceId() == 0 ? "" : probe.isOpen(event.getSourceId()) ? "open" : "closed";
    }
}
