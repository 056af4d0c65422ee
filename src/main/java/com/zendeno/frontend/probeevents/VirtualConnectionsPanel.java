/*
 * Events panel for open virtual database connections. Each update replaces the whole event list
 * with the events from the snapshot payload instead of appending, holding the tree model lock. The
 * probe's enabled and recordable flags and the recorder slot are all read at index 0. An extra
 * no-leaks card can be shown in place of the split pane when the list is empty.
 */
package com.zendeno.frontend.probeevents;

import com.welneria.framework.gui.selection.SelectionItem;
import com.zendeno.agent.probe.snapshots.OpenConnectionsData;
import com.zendeno.core.comm.messages.ProbeDataUpdate;
import com.zendeno.core.comm.messages.ProbeSelection;
import com.zendeno.core.comm.messages.ProbeStateMessage;
import com.zendeno.core.events.FrontendEvent;
import com.zendeno.frontend.ui.base.tree.BaseTreeModel;
import com.zendeno.frontend.ui.base.tree.DetailPanel;
import com.zendeno.frontend.views.components.actions.RecordingAction;
import com.zendeno.frontend.views.probes.ProbeViewContainer;
import com.zendeno.frontend.views.probes.probeevents.actions.ConnectionLeaksRecordingAction;

public class VirtualConnectionsPanel extends AbstractProbeEventsPanel {
    private static final String noLeaksKey = "noLeaks";

    public VirtualConnectionsPanel(ProbeViewContainer windowPanel) {
        super(windowPanel, "Connection Leaks");
    }

    @Override
    protected RecordingAction createProbeView() {
        return new ConnectionLeaksRecordingAction(this);
    }

    @Override
    protected boolean isEnabledFor(ProbeStateMessage.State probeInfo) {
        // Index 0 of the enabled flags is read as this probe's entry.
        return probeInfo.getEnabledFlags()[0];
    }

    @Override
    protected boolean isRecordable(ProbeStateMessage.State probeInfo) {
        return probeInfo.getRecordableFlags()[0];
    }

    @Override
    protected void setRecordingActive(boolean b) {
        // Recording is toggled on recorder slot 0.
        getProbeContext().getRecorder().setRecording(b, 0);
    }

    @Override
    protected String getRecordingDescription() {
        return "open virtual database connections";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Added after the base cards, so the no-leaks card sits next to the record notice.
        addNoticePanel(new NoLeaksPanel(), noLeaksKey);
    }

    @Override
    protected String getNoticeKey() {
        if (getEvents().size() == 0 && !getCurrentCard().equals("splitPaneEnabled")) {
            return noLeaksKey;
        }
        return super.getNoticeKey();
    }

    @Override
    protected void applyUpdate(ProbeDataUpdate update) {
        synchronized (((OpenedConnectionTree)getTreeTablePane().getTreeModel()).getLock()) {
            getEvents().clear();
            getEvents().addAll(((OpenConnectionsData)update.getPayload()).getEvents());
        }
    }

    protected ConnectionLeaksDetailPanel createDetailPanel() {
        return new ConnectionLeaksDetailPanel(this);
    }

    @Override
    public String getViewTitle() {
        return "Open Virtual Connections";
    }

    protected OpenedConnectionTree createConnectionTree() {
        return new OpenedConnectionTree(this, getProbe());
    }

    @Override
    public void eventStarted(FrontendEvent frontendEvent) {
    }

    @Override
    public void eventStopped(FrontendEvent frontendEvent) {
    }

    @Override
    public boolean isSelectionSupported(SelectionItem[] selectionItems) {
        return super.isSelectionSupported(selectionItems);
    }

    @Override
    protected boolean isEventVisible(ProbeSelection.Item eventType) {
        return !eventType.isExcluded();
    }

    @Override
    protected DetailPanel createDetailView() {
        return createDetailPanel();
    }

    @Override
    protected BaseTreeModel createTreeTableModel() {
        return createConnectionTree();
    }
}
