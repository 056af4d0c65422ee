package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;

/**
 * The type of an event: open, close, inactive, or the number of a custom type.
 */
public class EventTypeColumn extends TreeTableColumn<ProbeEvent> {
    public EventTypeColumn() {
        super("Event Type");
    }

    public Object getValue(ProbeEvent event) {
        int type = event.getType();
        // For example, a type of CUSTOM_TYPE_OFFSET + 2 shows "custom 2". Other types below the
        // offset show "event".
        return type == BaseProbeEvent.OPEN_TYPE ? "open" : type == BaseProbeEvent.CLOSE_TYPE ? "close"
            : type == BaseProbeEvent.INACTIVE_TYPE ? "inactive"
            : type >= BaseProbeEvent.CUSTOM_TYPE_OFFSET ? "custom " + (type - BaseProbeEvent.CUSTOM_TYPE_OFFSET) : "event";
    }
}
