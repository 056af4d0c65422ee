/*
 * Row for a secondary event nested under its primary event; it differs only by the
 * "secondaryEvent" style name.
 */
package com.zendeno.frontend.probeevents;

import com.zendeno.agent.probe.events.SecondaryProbeEvent;

public class SecondaryProbeEventRow extends ProbeEventRow {
    public SecondaryProbeEventRow(SecondaryProbeEvent event,
                                  ProbeEventTreeModel eventTreeModel) {
        super(event, eventTreeModel);
    }

    @Override
    public String getRowStyle() {
        return "secondaryEvent";
    }
}
