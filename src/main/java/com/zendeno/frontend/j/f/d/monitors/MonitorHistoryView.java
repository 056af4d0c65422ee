/*
 * Contention view for the recorded monitor history. It shows a record notice card until monitor
 * recording is active or data has arrived, then switches to the split pane card. Incoming
 * MonitorHistoryData is copied into the shared stacks list, with a retry after any concurrent
 * modification, and shown through the base class's deferred refresh, which keeps the selection.
 * The view adds the record monitors action and a history selection action to its menu, toolbar and
 * popup, and it can jump from the selected event to the thread history view or select a given
 * event in its own table.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.ThemeUtils;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolbarBuilder;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.data.records.MonitorHistoryData;
import com.zendeno.core.data.records.ProfilingData;
import com.zendeno.core.data.records.ProfilingSummary;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.RecordingController;
import com.zendeno.frontend.data.monitors.MonitorDataModel;
import com.zendeno.frontend.data.monitors.MonitorHistoryDataModel;
import com.zendeno.frontend.ui.views.ViewSettings;
import com.zendeno.frontend.ui.views.notice.RecordNoticePanel;
import com.zendeno.frontend.ui.views.table.TablePopupMenu;
import com.zendeno.frontend.views.SummaryFilter;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.frontend.views.ThreadViewSettings;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.filter.ThreadFilterModel;
import com.zendeno.frontend.views.threads.MonitorHistoryControls;
import com.zendeno.frontend.views.threads.history.ThreadHistoryNavigator;
import com.zendeno.frontend.views.threads.history.ThreadHistoryView;
import com.zendeno.frontend.views.threads.monitors.actions.HistorySelectionAction;
import com.zendeno.frontend.views.threads.recording.RecordMonitorsAction;
import com.zendeno.model.SessionEvent;

import java.beans.PropertyChangeEvent;
import java.util.ConcurrentModificationException;

import javax.swing.JPanel;
import javax.swing.JTable;

import net.miginfocom.swing.MigLayout;

/**
 * Displays the monitor history.
 */
public class MonitorHistoryView extends AbstractContentionsView implements SummaryFilter {
    /**
     * Card name checked against getActiveCard in applyProfilingData; viewActivated uses the same
     * text as a literal.
     */
    private static final String RECORD_NOTICE = "recordNotice";

    private RecordNoticePanel<ProfilerWindow> recordPanel;
    private HistorySelectionAction stackPanel;

    private MonitorHistoryDataModel historyModel;

    private MonitorHistoryControls historyControls;

    /**
     * Same as the base's settings helper except that it leaves the current-monitor flag as copied.
     */
    private static ViewSettings<ProfilerWindow> createHistorySettings(ThreadViewGroup frontend) {
        ThreadViewSettings baseSettings = (ThreadViewSettings) frontend.getViewSettings().copy();
        baseSettings.setStackTracesEnabled(true);
        return baseSettings;
    }

    /**
     * @param frontend frontend reference.
     */
    public MonitorHistoryView(ThreadViewGroup frontend) {
        super(frontend, ViewType.MONITOR_HISTORY, createHistorySettings(frontend));
    }

    @Override
    public MonitorDataModel getDataModel() {
        // Created on the first call made while connected; before that it returns null, and
        // sessionChanged checks for that null.
        if (historyModel == null && isConnected()) {
            historyModel = new MonitorHistoryDataModel((ProfilerWindow) getWindow());
        }
        return historyModel;
    }

    /**
     * Clears and refills stacks until one copy completes without ConcurrentModificationException,
     * so the list is only passed on after a complete copy. The loop has no retry limit and ends
     * only when a copy succeeds.
     */
    @Override
    public void applyProfilingData(MonitorData info) {
        // retry until the events have been copied without a concurrent modification
        boolean applied = false;
        do {
            try {
                stacks.clear();
                ((MonitorHistoryData) info).copyEvents(stacks, false);
                applied = true;
            } catch (ConcurrentModificationException ex) {
            }
        } while (!applied);

        refreshSelectionLater();
        // Leaves the notice card only when the data carries events and the notice is still the
        // active card; the switch is queued through ThemeUtils.runLater.
        if (info.hasEvents() && getActiveCard().equals(RECORD_NOTICE)) {
            ThemeUtils.runLater(() -> showCard("splitPaneEnabled"));
        }
    }

    /**
     * The superclass has already updated the enabled state. There are three cases: a live session
     * with monitor recording active resumes updates, requests data and shows the table; a session
     * that is not live shows the table if the record action reports recording; anything else shows
     * the record notice. Stack traces are made visible on every activation.
     */
    @Override
    public void viewActivated() {
        super.viewActivated();
        RecordingController controller = ((ProfilerWindow) getWindow()).getRecordingController();
        setStackTracesVisible(true);
        boolean canRecordNow = controller.isLive();
        if (canRecordNow && controller.isMonitorRecordingActive()) {
            controller.resumeMonitorUpdates();
            controller.requestUpdate();
            refreshSelectionLater();
            showCard("splitPaneEnabled");
        } else if (!canRecordNow && getFrontend().getRecordMonitorsAction().isRecording()) {
            showCard("splitPaneEnabled");
        } else {
            showCard("recordNotice");
        }
        historyControls.update();
    }

    /**
     * The property name is checked first, so the Boolean cast runs only for "record" events. Only
     * "record" set to true switches to the table; "record" set to false and every other property
     * go to the superclass.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("record") && ((Boolean) e.getNewValue()).booleanValue()) {
            showCard("splitPaneEnabled");
        } else {
            super.propertyChange(e);
        }
    }

    /**
     * Keeps only summary items that are not empty.
     */
    @Override
    public boolean accept(ProfilingSummary.Item summary) {
        return !summary.isEmpty();
    }

    public HistorySelectionAction getStackPanel() {
        return stackPanel;
    }

    /**
     * stackPanel is created in createActions, so this must not run before that.
     */
    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        stackPanel.setEnabled(enabled);
    }

    /**
     * Resets the view before asking the controller for the monitor history.
     */
    @Override
    protected void prepareRecording(RecordingController controller) {
        resetView();
        controller.requestMonitorHistory();
    }

    @Override
    protected String getTabKey() {
        return "monitorHistory";
    }

    @Override
    protected Class<? extends ProfilingData> getRecordingType() {
        return MonitorHistoryData.class;
    }

    @Override
    protected void createActions() {
        super.createActions();
        stackPanel = new HistorySelectionAction(this);
    }

    /**
     * The notice panel wraps the group's record monitors action with the prompt text shown around
     * it.
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        RecordMonitorsAction model = getFrontend().getRecordMonitorsAction();
        recordPanel = new RecordNoticePanel<ProfilerWindow>(this,
                model, "Press",
                "to record monitor events");
        historyControls = new MonitorHistoryControls((ProfilerWindow) getWindow());
    }

    /**
     * Listens to the record monitors action, which feeds "record" changes into propertyChange.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        getFrontend().getRecordMonitorsAction().addPropertyChangeListener(this);
    }

    /**
     * Adds the notice as a second card and docks the history controls, aligned right, at the top
     * of the lower panel.
     */
    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addCard(recordPanel, RECORD_NOTICE);

        JPanel controlPanel = new JPanel(new MigLayout("insets 0 3 6 3", "[grow]", "[]"));
        controlPanel.add(historyControls, "align right");
        getLowerPanel().add(controlPanel, "dock north");
    }

    /**
     * After the base reload, and only for this view's session, a stale history model is marked
     * fresh before the group refreshes the history and the controls update; if no model exists
     * yet, nothing more happens.
     */
    @Override
    public void sessionChanged(SessionEvent event) {
        super.sessionChanged(event);
        if (event.getSessionId().equals(getDataSession().getId())) {
            if (historyModel != null && historyModel.isStale()) {
                historyModel.setStale(false);
                getFrontend().refreshHistory();
                historyControls.update();
            }
        }
    }

    /**
     * Adds its items before calling super: the record action at the top, a separator in the
     * section after the middle one, and the selection action at the bottom, followed by the base's
     * filter model, stack menu and separator.
     */
    @Override
    protected void addMenuItems(MenuBuilder builder) {
        builder.add(getFrontend().getRecordMonitorsAction(), MenuBuilder.SECTION_TOP);
        builder.addSeparator(MenuBuilder.SECTION_MIDDLE + 1);
        builder.add(stackPanel, MenuBuilder.SECTION_BOTTOM);
        super.addMenuItems(builder);
    }

    /**
     * The record action goes into the controls section ahead of the base's items, and the
     * separator and selection action follow them.
     */
    @Override
    protected void addToolbarItems(ToolbarBuilder designer) {
        designer.add(getFrontend().getRecordMonitorsAction(), ToolbarBuilder.SECTION_CONTROLS);
        super.addToolbarItems(designer);
        designer.addSeparator(ToolbarBuilder.SECTION_CONTROLS);
        designer.add(stackPanel, ToolbarBuilder.SECTION_ACTIONS);
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new ContentionsHistoryPopup(this);
    }

    /** Selects the entry of the selected row in the thread history view and shows that view. */
    public void showInThreadHistory() {
        int selectedRow = getTable().getSelectedRow();
        // With no selected row, getSelectedRow returns -1 and neither navigation nor a view switch
        // happens.
        if (selectedRow < 0) {
            return;
        }
        ThreadViewGroup frontend = getFrontend();

        ThreadHistoryView selectedConfiguration = frontend.getThreadHistoryView();

        MonitorEvent selectedStack = ((MonitorEvent) (((ContentionsTableModel) getTableModel()).getRow(selectedRow)));
        // The event's id is the value the thread history navigator selects.
        long nodeID = selectedStack.getId();
        ((ThreadHistoryNavigator) selectedConfiguration.getNavigator()).select(nodeID);

        frontend.showView(selectedConfiguration);
    }

    /** Selects a stack trace in the history table.
     *
     * @return <code>true</code> if the stack was found,
     *         <code>false</code> otherwise
     */
    public boolean selectStack(MonitorEvent stack) {
        ContentionsTableModel model = (ContentionsTableModel) getTableModel();
        // indexOf gives a negative index when the event is not among the current rows, and then
        // the selection is left unchanged.
        int index = model.indexOf(stack);
        if (index >= 0) {
            JTable table = getTable();
            table.getSelectionModel().setSelectionInterval(index, index);
            // Scrolls so that the first cell of the selected row is visible.
            table.scrollRectToVisible(table.getCellRect(index, 0, true));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected ThreadFilterModel getFilterModel() {
        return getFrontend().getHistoryFilter();
    }
}
