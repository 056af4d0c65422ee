/*
 * Shows all of a probe's events. Each data update replaces the event list with the update's events
 * while holding the tree model's lock, and reports the change in size as newly recorded events.
 * The tree model adds columns for start time, duration and the probe's attributes after the
 * description column. Enablement, recordability and recording all use the probe's flag at index 0.
 */
package com.zendeno.frontend.probeevents;

import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.core.comm.messages.ProbeDataUpdate;
import com.zendeno.core.comm.messages.ProbeSelection;
import com.zendeno.core.comm.messages.ProbeStateMessage;
import com.zendeno.core.events.FrontendEvent;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.tree.BaseTreeModel;
import com.zendeno.frontend.ui.base.tree.DetailPanel;
import com.zendeno.frontend.ui.base.tree.TreeTableColumn;
import com.zendeno.frontend.views.components.actions.RecordingAction;
import com.zendeno.frontend.views.probes.ProbeViewContainer;
import com.zendeno.frontend.views.probes.probeevents.columns.EventDurationColumn;
import com.zendeno.frontend.views.probes.probeevents.columns.TimeColumn;

import java.util.List;

/**
 * All events of a probe, the newest first, the secondary events below their events.
 */
public class ProbeEventsPanel extends AbstractProbeEventsPanel {
    /**
     * Holds the event count after the previous update, which is the baseline for counting new
     * events.
     */
    private int recorded;

    public ProbeEventsPanel(ProbeViewContainer container) {
        super(container, "Events");
    }

    @Override
    protected RecordingAction createProbeView() {
        return new RecordingAction(this, "Record Events");
    }

    @Override
    protected boolean isEnabledFor(ProbeStateMessage.State probeInfo) {
        return probeInfo.getEnabledFlags()[0];
    }

    @Override
    protected boolean isRecordable(ProbeStateMessage.State probeInfo) {
        return probeInfo.getRecordableFlags()[0];
    }

    @Override
    protected void setRecordingActive(boolean b) {
        getProbeContext().getRecorder().setRecording(b, 0);
    }

    @Override
    protected String getRecordingDescription() {
        return "the events of the probe";
    }

    /** The events of the probe; those that the probe recorded since the last update count. */
    @Override
    protected void applyUpdate(ProbeDataUpdate update) {
        // Holding the model's lock while the list is cleared and refilled means that code
        // synchronizing on the same lock never sees the list half filled.
        synchronized (((Tree) getTreeTablePane().getTreeModel()).getLock()) {
            getEvents().clear();
            for (ProbeEventCollection.ProbeDataIterator it = update.getContext().getEvents().iterator(); it.hasNext(); )
                getEvents().add(it.next());
            // For example, 120 events before and 150 now adds 30; an update holding fewer events
            // than before gives a negative difference.
            addEventCount(getEvents().size() - recorded);
            recorded = getEvents().size();
        }
    }

    @Override
    protected boolean isEventVisible(ProbeSelection.Item eventType) {
        // Only event types that the selection does not exclude are shown.
        return !eventType.isExcluded();
    }

    @Override
    public String getViewTitle() {
        return "Events";
    }

    @Override
    public void eventStarted(FrontendEvent frontendEvent) {
    }

    @Override
    public void eventStopped(FrontendEvent frontendEvent) {
    }

    @Override
    protected DetailPanel createDetailView() {
        // Setting 0 counts the events of all sources, as ConnectionLeaksDetailPanel does.
        return new ProbeEventCountPanel(this) {
            protected ProbeEventSettings createFilterSettings() {
                return new ProbeEventSettings(0);
            }
        };
    }

    @Override
    protected BaseTreeModel createTreeTableModel() {
        return new Tree(this);
    }

    /** The events with their start, duration, type, thread and attributes. */
    static class Tree extends ProbeEventTreeModel {
        Tree(ProbeEventsPanel panel) {
            super(panel, panel.getProbe());
        }

        @Override
        protected void addColumns(List<TreeTableColumn<ProbeEvent>> list) {
            super.addColumns(list);
            ProfilerWindow window = (ProfilerWindow) getProbePanel().getWindow();
            // Start is the default sort column and sorts descending, so the newest events come
            // first and a capped load keeps the newest.
            list.add(new TimeColumn("Start", window, getSession()).setDefaultSortColumn(true).setSortDescending(true));
            list.add(new EventDurationColumn());
            // The attribute columns come from the first entry of the session's special event
            // metadata.
            addProbeRows(list, window, (EventMetaData) getSession().getProbeConfig().getSpecialEventMetaData().get(0));
        }
    }
}
