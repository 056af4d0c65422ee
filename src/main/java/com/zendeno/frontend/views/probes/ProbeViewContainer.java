package com.zendeno.frontend.views.probes;

import com.zendeno.agent.probe.Probe;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.probeevents.ProbeEventsPanel;
import com.zendeno.frontend.probeevents.VirtualConnectionsPanel;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.views.probes.common.AbstractProbePanel;

import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The probe views of the window: for each probe of the session that records events, its events,
 * and for the JDBC probe its open virtual connections.
 */
public class ProbeViewContainer extends ViewGroup {
    public static final String JDBC_PROBE = "builtin.JdbcProbe";

    private final List<AbstractProbePanel> panels = new ArrayList<>();
    private ProbeContext current;

    /**
     * Views are only made for probes with meta data that records events.
     */
    public ProbeViewContainer(ProfilerWindow window) {
        super(window, "Probes");
        ProbeDescriptions descriptions = (ProbeDescriptions) window.getSession().execute(Command.GET_PROBE_DESCRIPTIONS);
        for (Probe probe : descriptions.getProbes()) {
            if (probe.getContext().getMetaData() == null || !probe.getContext().getMetaData().isEvents())
                continue;
            // current must be set before the panels are made, since their constructors read it to
            // find their probe.
            current = new ProbeContext(this, new ProbeDescriptor(probe));
            add(new ProbeEventsPanel(this));
            // The JDBC probe also gets a view of its open virtual connections, sharing the same
            // context.
            if (probe.getName().equals(JDBC_PROBE))
                add(new VirtualConnectionsPanel(this));
        }
        // This is reset so that no panel made later picks up the last probe.
        current = null;
        refresh();
    }

    private void add(AbstractProbePanel panel) {
        panels.add(panel);
        addView(panel.getProbe().getTitle() + ": " + panel.getViewTitle(), panel);
        // a panel that is navigated to reads its events again, after it emptied its table
        panel.addHierarchyListener(e -> {
            // The refresh runs later on the event thread, after the hierarchy change is done.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing())
                SwingUtilities.invokeLater(this::refresh);
        });
    }

    /** The probe whose views are made now. */
    public ProbeContext getCurrentProbeContext() {
        return current;
    }

    boolean isLive() {
        return getProfilerWindow().getSession().isLive();
    }

    /** The panels are told the state of their probes, and read the session's probes again. */
    @Override
    public void refresh() {
        for (AbstractProbePanel panel : panels) {
            panel.probeStateChanged(panel.getProbeContext().getProbeState(), isLive());
            // Every AbstractProbePanel answers true for "probes", so all of them prepare.
            if (panel.isInterestedIn("probes"))
                panel.prepareRefresh();
        }
        // The notifier's refresh is what delivers the probes' updates to the panels.
        getProfilerWindow().getDataNotifier().refresh();
    }
}
