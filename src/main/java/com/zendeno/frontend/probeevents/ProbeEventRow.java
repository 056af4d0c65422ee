package com.zendeno.frontend.probeevents;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.frontend.ui.base.tree.TreeTableRow;

/**
 * The row of a probe event, with the rows of its secondary events below it.
 */
public class ProbeEventRow extends TreeTableRow {
    public ProbeEventRow(ProbeEvent event, ProbeEventTreeModel eventTreeModel) {
        // The tree model isn't kept. The event is the row's node, read back by getEvent.
        super(event);
    }

    public ProbeEvent getEvent() {
        // The cast holds because the constructor stores only events.
        return (ProbeEvent) getNode();
    }
}
