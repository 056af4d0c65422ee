package com.zendeno.frontend.views.probes;

import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.ProbeRecording;
import com.zendeno.core.comm.messages.ProbeStateMessage;
import com.zendeno.core.events.FrontendEvent;
import com.zendeno.frontend.views.probes.common.AbstractProbePanel;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe of the session with its views, and its recorder: whether each recording slot of the
 * views records. A live session's slot starts and stops the agent's recording of the probe's
 * events; a snapshot shows what it holds.
 */
public class ProbeContext {
    private final ProbeViewContainer container;
    private final ProbeDescriptor descriptor;
    /**
     * There is only slot 0. Any other slot passed to setRecording throws
     * ArrayIndexOutOfBoundsException.
     */
    private final boolean[] recording = new boolean[1];
    private final List<AbstractProbePanel> panels = new ArrayList<>();

    ProbeContext(ProbeViewContainer container, ProbeDescriptor descriptor) {
        this.container = container;
        this.descriptor = descriptor;
        // A snapshot counts as recording, since it shows what it holds. A live session starts
        // stopped.
        recording[0] = !container.isLive();
    }

    public ProbeDescriptor getProbeDescriptor() {
        return descriptor;
    }

    public void addPanel(AbstractProbePanel panel) {
        panels.add(panel);
    }

    public ProbeStateMessage.State getProbeState() {
        // The slots are cloned so that receivers of the state cannot change the recorder's slots.
        return new ProbeStateMessage.State(recording.clone(), new boolean[] {container.isLive()});
    }

    /**
     * The context is its own recorder.
     */
    public ProbeContext getRecorder() {
        return this;
    }

    /**
     * In a live session the agent's answer replaces the requested state. A snapshot takes the
     * value as given.
     */
    public void setRecording(boolean recording, int slot) {
        // the probe records on, with or without events, as the agent tells
        if (container.isLive())
            recording = ((ProbeRecording) container.getProfilerWindow().getSession().execute(Command.PROBE_RECORDING,
                new ProbeRecording.Request(descriptor.getProbeKey(), true, recording))).isEventRecording(descriptor.getProbeKey());
        // The slot is stored before the panels are told, so that getProbeState below reports the
        // new state.
        this.recording[slot] = recording;
        FrontendEvent event = new FrontendEvent((recording ? "Recording " : "Stopped ") + descriptor.getProbeKey());
        for (AbstractProbePanel panel : panels) {
            // Each panel gets the new state first, then the start or stop event.
            panel.probeStateChanged(getProbeState(), container.isLive());
            if (recording)
                panel.eventStarted(event);
            else
                panel.eventStopped(event);
        }
        // After a start, the container refreshes so the panels read the probe's events again.
        if (recording)
            container.refresh();
    }
}
