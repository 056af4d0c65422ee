/*
 * Builds the Threads group of a profiler window. It creates four views that each receive this
 * group, initialises the three table views, adds all four under their titles and then starts the
 * table views' sessions. The group holds the settings, the two thread filters, the
 * monitor-recording action and the data session, which the views reach through its getters.
 * refresh and refreshHistory pass requests on to the window's recording controller.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.RecordingController;
import com.zendeno.frontend.data.monitors.MonitorHistoryDataModel;
import com.zendeno.frontend.j.f.d.monitors.CurrentMonitorsView;
import com.zendeno.frontend.j.f.d.monitors.MonitorHistoryView;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.ui.views.table.AbstractTableView;
import com.zendeno.frontend.views.common.filter.ThreadFilterModel;
import com.zendeno.frontend.views.threads.contentions.ContentionsTableView;
import com.zendeno.frontend.views.threads.history.ThreadHistoryView;
import com.zendeno.frontend.views.threads.recording.RecordMonitorsAction;
import com.zendeno.model.monitors.DataSession;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The thread views of the window: the thread history, the current monitors, the monitor history
 * and the monitor usage statistics, with the settings, filters and actions that they share.
 */
public class ThreadViewGroup extends ViewGroup {
    private final ThreadViewSettings viewSettings = new ThreadViewSettings();
    private final ThreadFilterModel currentFilter = new ThreadFilterModel();
    /**
     * A filter separate from currentFilter, so a choice in one leaves the other unchanged.
     */
    private final ThreadFilterModel historyFilter = new ThreadFilterModel();
    private final RecordMonitorsAction recordMonitorsAction;
    private final DataSession dataSession;
    private final ThreadHistoryView threadHistoryView;
    private final CurrentMonitorsView currentMonitorsView;
    private final MonitorHistoryView monitorHistoryView;
    private final ContentionsTableView contentionsView;

    /**
     * Fields are assigned in this order, so a view constructed here sees the group with the views
     * after it still null.
     */
    public ThreadViewGroup(ProfilerWindow window) {
        super(window, "Threads");
        dataSession = new DataSession(window.getSession().getName());
        recordMonitorsAction = new RecordMonitorsAction(window.getRecordingController());
        threadHistoryView = new ThreadHistoryView(this);
        currentMonitorsView = new CurrentMonitorsView(this);
        monitorHistoryView = new MonitorHistoryView(this);
        contentionsView = new ContentionsTableView(this);
        for (AbstractTableView view : getTableViews())
            view.init();
        addView("Thread History", threadHistoryView);
        addView("Current Monitors", currentMonitorsView);
        addView("Monitor History", monitorHistoryView);
        addView("Monitor Usage Statistics", contentionsView);
        // a snapshot shows the monitor events that were recorded
        if (!window.getSession().isLive())
            recordMonitorsAction.setRecording(monitorHistoryView.getDataModel().load().hasEvents());
        // Sessions start only after every view is added and, for a snapshot, the recording state
        // is set.
        for (AbstractTableView view : getTableViews())
            view.sessionStarted();
    }

    /**
     * List.of rejects null elements, so this works only once all three views are assigned; the
     * thread history view is not in it.
     */
    private List<AbstractTableView> getTableViews() {
        return List.of(currentMonitorsView, monitorHistoryView, contentionsView);
    }

    public ThreadViewSettings getViewSettings() {
        return viewSettings;
    }

    public ThreadFilterModel getCurrentFilter() {
        return currentFilter;
    }

    public ThreadFilterModel getHistoryFilter() {
        return historyFilter;
    }

    public RecordMonitorsAction getRecordMonitorsAction() {
        return recordMonitorsAction;
    }

    public DataSession getDataSession() {
        return dataSession;
    }

    public ThreadHistoryView getThreadHistoryView() {
        return threadHistoryView;
    }

    public MonitorHistoryView getMonitorHistoryView() {
        return monitorHistoryView;
    }

    /**
     * Only sends the request to the controller and returns at once.
     */
    public void refreshHistory() {
        getProfilerWindow().getRecordingController().requestMonitorHistory();
    }

    /**
     * The view must sit directly in a JTabbedPane, or the cast throws ClassCastException.
     */
    public void showView(JComponent view) {
        ((JTabbedPane) view.getParent()).setSelectedComponent(view);
    }

    /**
     * A live session: the monitor history is stale while monitor events are recorded; the views
     * are told, and those that show update.
     */
    @Override
    public void refresh() {
        RecordingController controller = getProfilerWindow().getRecordingController();
        // The history is marked stale before the update is requested; the cast needs the view's
        // model to be a MonitorHistoryDataModel.
        if (controller.isMonitorRecordingActive())
            ((MonitorHistoryDataModel) monitorHistoryView.getDataModel()).setStale(true);
        controller.requestUpdate();
        for (AbstractTableView view : getTableViews()) {
            // Views that need no update for "threads" are left as they are.
            if (view.isUpdateRequired("threads"))
                view.prepareView();
        }
    }
}
