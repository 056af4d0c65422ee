/*
 * Recording toggle for the virtual connections panel: it hands the panel and its menu name to
 * RecordingAction and sets the Swing tooltip text describing what it records.
 */
package com.zendeno.frontend.views.probes.probeevents.actions;

import com.zendeno.frontend.probeevents.VirtualConnectionsPanel;
import com.zendeno.frontend.views.components.actions.RecordingAction;

/**
 * Starts and stops the recording of the open virtual connections.
 */
public class ConnectionLeaksRecordingAction extends RecordingAction {
    public ConnectionLeaksRecordingAction(VirtualConnectionsPanel panel) {
        super(panel, "Record Open Virtual Connections");
        putValue(SHORT_DESCRIPTION, "Record the virtual database connections that are open");
    }
}
