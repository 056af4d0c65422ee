package com.zendeno.frontend.views.components.actions;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProbeControl;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Starts and stops the recording of a probe view.
 */
public class RecordingAction extends AbstractAction {
    private final ProbeControl control;
    private boolean recording;

    public RecordingAction(ProbeControl control, String name) {
        super(name, IconLoader.load("record_16.png"));
        this.control = control;
        // The button starts unselected and the action disabled until updateState is called.
        putValue(SELECTED_KEY, false);
        setEnabled(false);
    }

    /**
     * @param recording whether the view records
     * @param enabled whether the action can be used
     */
    public void updateState(boolean recording, boolean enabled) {
        // actionPerformed never changes this; only updateState does, with what the view reports
        // back.
        this.recording = recording;
        putValue(SELECTED_KEY, recording);
        setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e) {
        control.setRecordingState(!recording);
    }
}
