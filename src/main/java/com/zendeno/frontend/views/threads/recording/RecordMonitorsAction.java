package com.zendeno.frontend.views.threads.recording;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.RecordingController;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Starts and stops the recording of monitor events of a live session; it tells its listeners
 * of the property "record". For a snapshot, it only tells whether monitor events were recorded.
 */
public class RecordMonitorsAction extends AbstractAction {
    private final RecordingController controller;
    private boolean recording;

    public RecordMonitorsAction(RecordingController controller) {
        super("Record Monitor Events", IconLoader.load("record_16.png"));
        this.controller = controller;
        putValue("toolbarText", new String[] {"Record", "Monitors"});
        // Only a live session can start and stop a recording.
        setEnabled(controller.isLive());
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        // The old value is kept for the property event.
        boolean old = this.recording;
        this.recording = recording;
        // For a snapshot, only the state and the event change; the name and the controller stay as
        // they are.
        if (controller.isLive()) {
            putValue(NAME, recording ? "Stop Recording Monitor Events" : "Record Monitor Events");
            controller.setMonitorRecording(recording);
        }
        // No event is fired when the state does not change.
        firePropertyChange("record", old, recording);
    }

    public void actionPerformed(ActionEvent e) {
        setRecording(!recording);
    }
}
