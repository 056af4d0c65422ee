package com.zendeno.frontend.views.shared.actions;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.welneria.framework.gui.ProfilerUI;
import com.zendeno.core.data.ProfilerEvent;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * An action that starts and stops a recording. Its name, description and icons tell what a click
 * does; a click hands the new state to onToggle and fires the matching event to the action's
 * listeners as the property "profilerEvent".
 */
public abstract class ToggleAction extends IconMenuItemSupport {
    /**
     * Stays null-free only if the subclass passes a window; every click hands this same window to
     * onToggle.
     */
    private final ProfilerUI window;
    private boolean running;

    protected ToggleAction(ProfilerUI window) {
        this.window = window;
    }

    protected abstract void onToggle(boolean running, ProfilerUI window);

    protected abstract ProfilerEvent eventFor(boolean running);

    protected abstract Icon getStartIcon16();

    protected abstract Icon getStartIcon24();

    protected abstract Icon getStopIcon16();

    protected abstract Icon getStopIcon24();

    public abstract String getId();

    protected abstract String getDescription();

    protected abstract String getLabel();

    /**
     * Sets the action's values; the subclass calls it once its fields are set.
     */
    protected void init() {
        putValue(ACTION_COMMAND_KEY, getId());
        // Starts in the stopped state, so the action offers "Start". This calls the abstract
        // getters, so it must not run before the subclass has set its fields.
        setRunning(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // onToggle gets the new state while running still holds the old one.
        onToggle(!running, window);
        setRunning(!running);
        // The event is built from the state after the flip. With a null old value, it is sent on
        // every click.
        firePropertyChange("profilerEvent", null, eventFor(running));
    }

    /**
     * Shows whether the recording runs.
     */
    public void setRunning(boolean running) {
        this.running = running;
        // With a label of "Recording", a stopped action shows "Start Recording" and a running one
        // shows "Stop Recording".
        String verb = running ? "Stop " : "Start ";
        putValue(NAME, verb + getLabel());
        putValue(SHORT_DESCRIPTION, verb + getDescription());
        putValue(SMALL_ICON, running ? getStopIcon16() : getStartIcon16());
        putValue("largeIcon", running ? getStopIcon24() : getStartIcon24());
    }
}
