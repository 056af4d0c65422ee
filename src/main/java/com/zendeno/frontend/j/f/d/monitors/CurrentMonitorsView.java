/*
 * Contention view for the current state of monitors. It is built with the current-monitor setting
 * on and registers for CurrentMonitorData, and each snapshot that arrives replaces the whole row
 * list before the base class's deferred table refresh. Its filter model comes from the thread view
 * group, and its tab key is "monitorCurrent".
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.zendeno.core.data.records.CurrentMonitorData;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.data.records.ProfilingData;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.RecordingController;
import com.zendeno.frontend.data.monitors.CurrentMonitorDataModel;
import com.zendeno.frontend.data.monitors.MonitorDataModel;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.common.filter.ThreadFilterModel;

/** Displays the current state of all monitors. */
public class CurrentMonitorsView extends AbstractContentionsView {
    private CurrentMonitorDataModel currentMonitorModel;

    public CurrentMonitorsView(ThreadViewGroup frontend) {
        super(frontend, ViewType.CURRENT_MONITORS, true);
    }

    /**
     * Creates the data model on the first call made while connected; before that it returns null.
     * Once created, the same model is kept.
     */
    @Override
    public MonitorDataModel getDataModel() {
        if (currentMonitorModel == null && isConnected()) {
            currentMonitorModel = new CurrentMonitorDataModel((ProfilerWindow) getWindow());
        }
        return currentMonitorModel;
    }

    /**
     * Resets the view before asking the controller for the current monitor state.
     */
    @Override
    protected void prepareRecording(RecordingController controller) {
        resetView();
        controller.requestCurrentMonitors();
    }

    @Override
    protected String getTabKey() {
        return "monitorCurrent";
    }

    @Override
    protected Class<? extends ProfilingData> getRecordingType() {
        return CurrentMonitorData.class;
    }

    @Override
    protected void applyProfilingData(MonitorData info) {
        // Replaces the row list with a copy of the snapshot's events, since clearData empties it.
        stacks = new java.util.ArrayList<>(((CurrentMonitorData) info).getEvents());
        // The refresh runs later on the event thread and keeps the selected event if the new
        // snapshot still contains it.
        refreshSelectionLater();
    }

    @Override
    protected ThreadFilterModel getFilterModel() {
        return getFrontend().getCurrentFilter();
    }

}
