package com.zendeno.frontend.views.probes.probeevents.columns;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;
import com.zendeno.frontend.views.probes.ProbeDescriptor;

/**
 * The start time of an event, in seconds from the probe's earliest event; none for an event
 * without one.
 */
public class TimeColumn extends TreeTableColumn<ProbeEvent> {
    private final ProbeDescriptor probe;

    /**
     * @param window the window of the session
     */
    public TimeColumn(String name, ProfilerWindow window, ProbeDescriptor probe) {
        super(name);
        this.probe = probe;
    }

    /**
     * The raw start time is used for sorting.
     */
    public Object getValue(ProbeEvent event) {
        // a secondary event has no start time of its own
        return event instanceof SecondaryProbeEvent ? null : event.getStartTime();
    }

    @Override
    public String getText(ProbeEvent event) {
        // For example, a start time of 3,500,000 µs with a time base of 1,000,000 µs shows "2.500
        // s". Start time 0 shows nothing.
        return event instanceof SecondaryProbeEvent || event.getStartTime() == 0 ? "" : String.format("%.3f s", (event.getStartTime() - probe.getTimeBase()) / 1e6);
    }
}
