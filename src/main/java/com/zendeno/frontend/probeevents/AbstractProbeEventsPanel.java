/*
 * Shows probe events in a tree table, with a stack trace list for the selected row and a detail
 * view that shows the event count. The constructor registers for ProbeValueUpdate messages, and
 * those only cause a repaint. Each ProbeDataUpdate goes through handleUpdate: the subclass applies
 * it to the shared event list, the call stacks are updated, and the list is then reloaded into the
 * tree model on the event dispatch thread while holding the model's lock. Probe state changes and
 * setRecordingState switch the panel between the record notice card and the split pane.
 */
package com.zendeno.frontend.probeevents;

import com.welneria.framework.gui.ThemeUtils;
import com.welneria.framework.gui.menus.ActionMenu;
import com.welneria.framework.gui.menus.ActionToolBar;
import com.jidesoft.grid.Row;
import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.app.ProfilerContext;
import com.zendeno.app.export.ExportFormat;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.comm.messages.ProbeDataUpdate;
import com.zendeno.core.comm.messages.ProbeSelection;
import com.zendeno.core.comm.messages.ProbeStateMessage;
import com.zendeno.core.comm.messages.ProbeValueUpdate;
import com.zendeno.core.data.CallStackNode;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.DataNotifier;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.icons.ProbeIcons;
import com.zendeno.frontend.ui.views.notice.RecordNoticePanel;
import com.zendeno.frontend.ui.base.tree.BaseTreeModel;
import com.zendeno.frontend.ui.base.tree.EventTreeModel;
import com.zendeno.frontend.ui.base.tree.TableConfig;
import com.zendeno.frontend.views.ProbeControl;
import com.zendeno.frontend.views.common.StackTraceList;
import com.zendeno.frontend.views.common.StackTraceLists;
import com.zendeno.frontend.views.components.actions.RecordingAction;
import com.zendeno.frontend.views.probes.ProbeViewContainer;
import com.zendeno.frontend.views.probes.common.AbstractProbePanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractProbeEventsPanel<M extends EventTreeModel<ProbeEvent>, S extends ProbeEventCountPanel> extends AbstractProbePanel implements ProbeControl {
    protected static final String recordNoticeKey = "recordNotice";

    /**
     * Shared event list that loadEvents reads; the shown writers hold the tree model's lock while
     * they change it.
     */
    private ArrayList<ProbeEvent> probeEvents = new ArrayList<ProbeEvent>();
    /**
     * Created in createActions and then passed to the menu, the toolbar, the record notice and
     * probe state updates; it stays null until createActions runs.
     */
    private RecordingAction probeView;
    private StackTraceList stackTraceList;

    /**
     * Running total that only grows through addEventCount; this class never resets it.
     */
    private long eventCount;

    /**
     * The superclass is built first because the constructor then reads getWindow to register for
     * ProbeValueUpdate notifications.
     */
    protected AbstractProbeEventsPanel(ProbeViewContainer windowPanel, String description) {
        super(windowPanel, description);
        ((ProfilerWindow)getWindow()).getDataNotifier().addListener(ProbeValueUpdate.class, this);
    }

    /**
     * Called once from createActions; the result becomes probeView.
     */
    protected abstract RecordingAction createProbeView();

    /**
     * A false result makes onShow show the record notice when not offline, and makes
     * probeStateChanged disable recording.
     */
    protected abstract boolean isEnabledFor(ProbeStateMessage.State probeInfo);

    /**
     * Second flag passed to probeView.updateState, next to the enabled flag.
     */
    protected abstract boolean isRecordable(ProbeStateMessage.State probeInfo);

    /**
     * Called by setRecordingState after any refresh; VirtualConnectionsPanel forwards the flag to
     * the recorder.
     */
    protected abstract void setRecordingActive(boolean b);

    /**
     * Appended to "to record " in the record notice panel.
     */
    protected abstract String getRecordingDescription();

    /**
     * Runs before the call stacks are updated and before the reload is queued on the event
     * dispatch thread, so that reload sees the new events.
     */
    protected abstract void applyUpdate(ProbeDataUpdate probeEvents);

    /**
     * Consulted by matchesFilter only when the selection group has an item for this probe's key.
     */
    protected abstract boolean isEventVisible(ProbeSelection.Item eventType);

    public RecordingAction getProbeView() {
        return probeView;
    }

    protected ArrayList<ProbeEvent> getEvents() {
        return probeEvents;
    }

    /**
     * A null argument is replaced with an empty list, so that clear and loadEvents never receive
     * null.
     */
    protected void setEvents(ArrayList<ProbeEvent> aVector) {
        probeEvents = aVector;
        if (probeEvents == null) {
            probeEvents = new ArrayList<ProbeEvent>();
        }
    }

    public long getEventCount() {
        return eventCount;
    }

    @Override
    protected M getEventModel() {
        return getTypedModel();
    }

    @Override
    public void onNavigation(boolean navigatedToView) {
        if (navigatedToView) {
            refreshEvents();
        }
    }

    /**
     * Clearing and reloading under the tree model lock keeps a concurrent applyUpdate from
     * changing the list halfway through the reload.
     */
    private void refreshEvents() {
        synchronized (((EventTreeModel)getTreeTablePane().getTreeModel()).getLock()) {
            probeEvents.clear();
            loadEvents(probeEvents, -1);
        }
    }

    @Override
    public void profilingDataAvailable(DataAvailableInfo info) {
        if (info.getData() instanceof ProbeValueUpdate) {
            SwingUtilities.invokeLater(() -> getTreeTable().repaint());
        } else {
            super.profilingDataAvailable(info);
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        ProbeStateMessage.State probeInfo = getProbeContext().getProbeState();
        boolean offline = ((ProfilerWindow)getWindow()).getDataNotifier().isOfflineMode();
        if (!offline && (probeInfo == null || !isEnabledFor(probeInfo))) {
            showCard(recordNoticeKey);
            getViewSplit().setEnabled(false);
        }

        ((ProbeEventCountPanel)getDetailView()).updateCount(eventCount);
    }

    @Override
    public boolean isInterestedIn(String tabName) {
        // && binds tighter than ||, so interest in "threads" applies only while the panel is
        // showing.
        return super.isInterestedIn(tabName) || tabName.equals("threads") && isShowing();
    }

    @Override
    public void prepareRefresh() {
        DataNotifier notifier = ((ProfilerWindow)getWindow()).getDataNotifier();

        if (notifier.hasPendingEvents() && !getViewSplit().isCollapsed()) {
            notifier.acknowledgeEvents();
        }

        super.prepareRefresh();
    }

    @Override
    protected void createActions() {
        super.createActions();
        probeView = createProbeView();
    }

    @Override
    protected void initTreeTable() {
        super.initTreeTable();
        stackTraceList = new StackTraceList(((ProfilerWindow)getWindow()));
        getTreeTable().setShowTreeLines(false);
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        JPanel stackTracePanel = getStackTracePanel();
        stackTracePanel.setBackground(ThemeUtils.getPanelBackground());
        // One growing column, with a label row above a growing row that holds the list.
        stackTracePanel.setLayout(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
        stackTracePanel.add(new JLabel("Stack trace:"), "gapleft 5");
        stackTracePanel.add(stackTraceList.getScrollPane(), "grow");

        getLowerPanel().setBackground(ThemeUtils.getPanelBackground());
        getLowerPanel().setOpaque(true);

        // The table and the record notice are registered as separate cards, and showCard switches
        // between them by key.
        registerTreeTableCard("treeTable");

        addNoticePanel(new RecordNoticePanel(this, probeView, "Press", "to record " + getRecordingDescription()), recordNoticeKey);
    }

    @Override
    protected void fillViewMenu(ActionMenu menu) {
        super.fillViewMenu(menu);
        menu.addAction(probeView, ActionMenu.VIEW_ACTIONS);
    }

    @Override
    protected void fillToolBar(ActionToolBar popupMenu) {
        super.fillToolBar(popupMenu);
        popupMenu.insertAction(probeView, ActionToolBar.VIEW_GROUP);
    }

    @Override
    protected boolean supportsStackTraces() {
        return true;
    }

    @Override
    protected TableConfig createTableConfig() {
        return new ProbeEventTableConfig(this);
    }

    @Override
    protected void handleUpdate(ProbeDataUpdate probeEvents) {
        applyUpdate(probeEvents);
        getCallStacks().update(probeEvents.getCallStackData());

        SwingUtilities.invokeLater(() -> {
            int indexToSelect = stackTraceList.getSelectedIndex();

            synchronized (((EventTreeModel)getTreeTablePane().getTreeModel()).getLock()) {
                loadEvents(this.probeEvents, -1);
            }

            if (getTreeTable().getSelectedRowCount() > 0 && indexToSelect < stackTraceList.getModel().getSize()) {
                stackTraceList.setSelectedIndex(indexToSelect);
            }

            setSelectionActive(getTreeTable().getSelectedRow() > -1);

            updateActions();
        });
    }

    /**
     * Non-positive deltas are ignored; for example, adding 5 and then 3 gives 8, and the label is
     * updated on the event dispatch thread.
     */
    protected void addEventCount(long deltaCount) {
        if (deltaCount > 0) {
            eventCount += deltaCount;

            ThemeUtils.runOnEdt(() -> ((ProbeEventCountPanel)getDetailView()).updateCount(eventCount));
        }
    }

    @Override
    protected boolean usesSplitPane() {
        return true;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        super.valueChanged(e);

        DefaultListModel listModel = new DefaultListModel();
        int row = getTreeTable().getSelectedRow();
        if (row > -1) {
            ProbeEvent probeEvent = ((ProbeEventRow)getTreeTable().getRowAt(row)).getEvent();
            ProbeConfig probeConfig = getProbe().getProbeConfig();
            // When the probe records deferred operations, a leading entry marks the event as
            // deferred (shown as async for async probes) or as direct.
            if (probeConfig.isDeferredOperations()) {
                Icon icon;
                String text;

                if (probeEvent.isDeferred()) {
                    icon = ProbeIcons.DEFERRED_OPERATION_ICON;
                    text = probeConfig.isAsync() ? "Async operation" : "Deferred operation";
                } else {
                    icon = ProbeIcons.DIRECT_OPERATION_ICON;
                    text = "Direct operation";
                }

                listModel.addElement(new StackTraceList.Entry(text, icon, false));
            }
            CallStackNode node = getCallStacks().getNode(probeEvent.getStackId());
            List<IdLineNumberPair> stackTraceElements = new ArrayList<IdLineNumberPair>();
            // The walk goes from the event's node up to, but not including, the parent-less root,
            // so frames run innermost first; for root→a→b the entries are b, a.
            while (node != null && node.getParent() != null) {
                stackTraceElements.add(new IdLineNumberPair(node.getMethodId(), (short)node.getLineNumber()));
                node = node.getParent();
            }
            StackTraceLists.fillModel(((ProfilerWindow)getWindow()).getSymbolTable(), listModel, stackTraceElements);
        }
        stackTraceList.setModel(listModel);
    }

    @Override
    protected Row createRow(Object v, BaseTreeModel model) {
        ProbeEvent event = (ProbeEvent)v;
        ProbeEventTreeModel m = (ProbeEventTreeModel)model;

        ProbeEventRow row = new ProbeEventRow(event, m);

        SecondaryProbeEvent[] nestedEvents = event.getSecondaryEvents();
        if (nestedEvents != null && nestedEvents.length > 0) {
            for (SecondaryProbeEvent nestedEvent : nestedEvents) {
                row.addChild(new SecondaryProbeEventRow(nestedEvent, m));
            }
        }

        return row;
    }

    @Override
    public boolean supportsExport() {
        return true;
    }

    @Override
    protected boolean supportsExportFormat(ExportFormat exportType) {
        // XML is added to whatever formats the superclass supports.
        return super.supportsExportFormat(exportType) || exportType == ExportFormat.XML;
    }

    @Override
    public String getViewId() {
        return "probeEvents";
    }

    @Override
    public void probeStateChanged(ProbeStateMessage.State newProbeInfo, boolean sessionActive) {
        super.probeStateChanged(newProbeInfo, sessionActive);

        if (sessionActive) {
            if (newProbeInfo != null) {
                boolean noticeShown = !getCurrentCard().equals("splitPaneEnabled");
                boolean probeEnabled = isEnabledFor(newProbeInfo);
                probeView.updateState(probeEnabled, isRecordable(newProbeInfo));
                if (probeEnabled && noticeShown) {
                    scheduleNoticeUpdate();
                }
            } else {
                probeView.updateState(false, false);
            }
        } else {
            probeView.updateState(false, false);
        }
    }

    /**
     * The card key is chosen by getNoticeKey when the task runs on the event dispatch thread, not
     * when it is scheduled.
     */
    private void scheduleNoticeUpdate() {
        ThemeUtils.runOnEdt(() -> {
            showCard(getNoticeKey());
            getViewSplit().setEnabled(true);
        });
    }

    /**
     * Subclasses override this to choose a different card; the key returned here matches the
     * literal that probeStateChanged compares against.
     */
    protected String getNoticeKey() {
        return "splitPaneEnabled";
    }

    /**
     * Starting reloads events and switches cards before the subclass starts recording; stopping
     * leaves the cards as they are, and global actions are refreshed in both cases.
     */
    public void setRecordingState(boolean b) {
        if (b) {
            refreshEvents();
            scheduleNoticeUpdate();
        }

        setRecordingActive(b);
        ProfilerContext.getInstance().refreshActions();
    }

    @Override
    public boolean accepts(ProbeSelection.Group vtr) {
        return vtr.isEnabled() && matchesFilter(vtr);
    }

    private boolean matchesFilter(ProbeSelection.Group vtr) {
        // A group with no item for this probe's key passes the filter.
        ProbeSelection.Item eventType = vtr.getItem(getProbe().getProbeKey());
        if (eventType != null) {
            return isEventVisible(eventType);
        }
        return true;
    }

    @Override
    protected BaseTreeModel getActiveModel() {
        return getEventModel();
    }
}
