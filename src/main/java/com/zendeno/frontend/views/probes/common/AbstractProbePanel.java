package com.zendeno.frontend.views.probes.common;

import com.welneria.framework.gui.ProfilerUI;
import com.welneria.framework.gui.selection.SelectionItem;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.comm.messages.ProbeDataUpdate;
import com.zendeno.core.comm.messages.ProbeSelection;
import com.zendeno.core.comm.messages.ProbeStateMessage;
import com.zendeno.core.events.FrontendEvent;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.probeevents.ProbeEventTreeModel;
import com.zendeno.frontend.settings.session.RecordingSettingsPage;
import com.zendeno.frontend.ui.base.tree.BaseTreeModel;
import com.zendeno.frontend.ui.base.tree.TreeTablePanel;
import com.zendeno.frontend.views.probes.ProbeContext;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.ProbeViewContainer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view of a probe of the session, the probe that its container makes views for as it is made.
 * It gets the probe's updates from the window's DataNotifier.
 */
public abstract class AbstractProbePanel extends TreeTablePanel implements ProfilingDataListener {
    private final ProbeViewContainer container;
    private final ProbeContext probeContext;
    private final CallStackData callStacks = new CallStackData();

    /**
     * This must run while the container is making views for a probe. Otherwise probeContext is
     * null and addPanel throws.
     */
    protected AbstractProbePanel(ProbeViewContainer container, String description) {
        this.container = container;
        this.probeContext = container.getCurrentProbeContext();
        // The panel joins its context before build, so recording changes reach it from then on.
        probeContext.addPanel(this);
        // Registering with the DataNotifier comes last, once the view is built.
        build();
        setName(description);
        ((ProfilerWindow) getWindow()).getDataNotifier().addListener(ProbeDataUpdate.class, this);
    }

    public ProfilerUI getWindow() {
        return container.getProfilerWindow();
    }

    /** The statistics of a probe view are its probe's events, which its recorder records. */
    public StatsController getStatsController() {
        // The statistics action starts and stops slot 0 of the probe's recorder.
        return running -> probeContext.getRecorder().setRecording(running, 0);
    }

    public ProbeContext getProbeContext() {
        return probeContext;
    }

    public ProbeDescriptor getProbe() {
        return probeContext.getProbeDescriptor();
    }

    /** Nested attributes are hidden unless the user shows them. */
    public static boolean isOptionalAttribute(AdditionalDataDescriptor attribute) {
        return attribute.isNested();
    }

    /** The call stacks that the probe's events refer to. */
    protected CallStackData getCallStacks() {
        return callStacks;
    }

    /**
     * Takes the updates of its probe that it accepts; the probe's open control objects and its
     * earliest event time are taken first.
     */
    public void profilingDataAvailable(DataAvailableInfo info) {
        if (info.getData() instanceof ProbeDataUpdate) {
            ProbeDataUpdate update = (ProbeDataUpdate) info.getData();
            // Updates of other probes, and of selections the view does not accept, are ignored.
            if (update.getProbeName().equals(getProbe().getProbeKey()) && accepts(update.getSelection())) {
                // The open control objects are rebuilt from each update, not merged with the old
                // ones.
                Set<Integer> open = new HashSet<>();
                for (Object controlObject : update.getContext().getOpenControlObjects())
                    open.add(((ControlObjectInfo) controlObject).getId());
                getProbe().setOpenControlObjects(open);
                // The time base is updated before handleUpdate, so the times shown in the table
                // count from it.
                for (ProbeEventCollection.ProbeDataIterator it = update.getContext().getEvents().iterator(); it.hasNext(); )
                    getProbe().updateTimeBase(it.next().getStartTime());
                handleUpdate(update);
            }
        }
    }

    protected abstract void handleUpdate(ProbeDataUpdate update);

    public boolean accepts(ProbeSelection.Group group) {
        return group.isEnabled();
    }

    /** The probe's recording state changed; sessionActive for a live session. */
    public void probeStateChanged(ProbeStateMessage.State state, boolean sessionActive) {
        updateActions();
    }

    public abstract void eventStarted(FrontendEvent event);

    public abstract void eventStopped(FrontendEvent event);

    /** Whether the view can show the items that another view selected. */
    public boolean isSelectionSupported(SelectionItem[] items) {
        return false;
    }

    /** The events of the table's model. */
    protected BaseTreeModel getEventModel() {
        return getTypedModel();
    }

    /**
     * Shows the events, the most recent cap of them, or as many as the session settings keep for a
     * negative cap; the selected event stays selected.
     */
    protected void loadEvents(List<ProbeEvent> events, int cap) {
        BaseTreeModel model = getEventModel();
        int row = getTreeTable().getSelectedRow();
        // The node is kept so the same event can be found again after the load replaces the nodes.
        Object selected = row < 0 ? null : model.getNodeAt(row);
        // A negative cap takes the maximum event count from the recording settings page.
        model.load(events, cap >= 0 ? cap : ((ProfilerWindow) getWindow()).getSettingsDialog().getPage(RecordingSettingsPage.class).getMaxEvents());
        // Events are matched with isSameEvent, since the loaded nodes are new objects. Only
        // ProbeEvent selections are restored.
        for (int i = 0; selected instanceof ProbeEvent && i < model.getRowCount(); i++) {
            Object node = model.getNodeAt(i);
            // The cast requires the event model to be a ProbeEventTreeModel whenever a ProbeEvent
            // was selected.
            if (node instanceof ProbeEvent && ((ProbeEventTreeModel) model).isSameEvent((ProbeEvent) selected, (ProbeEvent) node)) {
                getTreeTable().getSelectionModel().setSelectionInterval(i, i);
                break;
            }
        }
        updateActions();
    }

    @Override
    public boolean isInterestedIn(String tabName) {
        // Every probe view answers to "probes", so the container's refresh prepares each one.
        return super.isInterestedIn(tabName) || tabName.equals("probes");
    }
}
