package com.zendeno.frontend.probeevents;

/**
 * The details below the open virtual connections: how many events there are.
 */
public class ConnectionLeaksDetailPanel extends ProbeEventCountPanel {
    public ConnectionLeaksDetailPanel(VirtualConnectionsPanel panel) {
        super(panel);
    }

    protected ProbeEventSettings createFilterSettings() {
        // Id 0: the count covers the events of all sources.
        return new ProbeEventSettings(0);
    }
}
