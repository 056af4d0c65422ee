package com.zendeno.frontend;

import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.data.records.CurrentMonitorData;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.data.records.MonitorHistoryData;
import com.zendeno.core.data.records.ProfilingData;
import com.zendeno.core.data.records.ProfilingSummary;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.frontend.data.monitors.MonitorDataModel;
import com.zendeno.frontend.views.MeasurementView;
import com.zendeno.frontend.views.SummaryFilter;
import com.zendeno.model.SessionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts and stops what the agent records, for the views that show it, and hands them the records
 * of the window's session when they request them. A snapshot file records nothing more.
 */
public class RecordingController {
    private final ProfilerWindow window;
    private final Map<Class<? extends ProfilingData>, List<ProfilingDataListener>> recordingViews = new LinkedHashMap<>();
    private final List<MeasurementView> measurementViews = new ArrayList<>();
    /**
     * Null means not read yet. isCpuRecording reads it on first use, and clearViews resets it to
     * null.
     */
    private Boolean cpuRecording;
    private boolean monitorRecording;
    private boolean monitorUpdates;
    private MonitorHistoryData monitorHistory;

    RecordingController(ProfilerWindow window) {
        this.window = window;
    }

    public boolean isLive() {
        ProfilingSession session = window.getSession();
        return session != null && session.isLive();
    }

    /**
     * The view gets the records of the type that the views request.
     */
    public void registerViewForRecordings(Class<? extends ProfilingData> type, ProfilingDataListener view) {
        recordingViews.computeIfAbsent(type, t -> new ArrayList<>()).add(view);
    }

    /**
     * The view is told of each update of its data session.
     */
    public void registerViewForMeasurements(MeasurementView view) {
        measurementViews.add(view);
    }

    /** Views of the last session no longer get records. */
    void clearViews() {
        recordingViews.clear();
        measurementViews.clear();
        cpuRecording = null;
        monitorRecording = monitorUpdates = false;
        monitorHistory = null;
    }

    /** Whether the agent records call trees, which give the events their call stacks. */
    public boolean isCpuRecording() {
        if (cpuRecording == null)
            updateRecordings();
        return cpuRecording;
    }

    /** Reads again what the agent records. */
    public void updateRecordings() {
        // Always sets a non-null value, so the unboxing in isCpuRecording cannot fail. Reading the
        // call stacks also adds their names to the session's symbol table.
        cpuRecording = window.getSession() != null && window.getSession().getCallStacks().isCpuRecording();
    }

    public void requestCurrentMonitors() {
        deliver(CurrentMonitorData.class);
    }

    public void requestMonitorHistory() {
        deliver(MonitorHistoryData.class);
    }

    /**
     * Each registered view reads the record of the type from its data model; the other views get
     * the last one read.
     */
    private void deliver(Class<? extends MonitorData> type) {
        // Only measurement views that have a data model load a record, each from its own model;
        // data ends as the last record loaded.
        List<ProfilingDataListener> views = recordingViews.getOrDefault(type, new ArrayList<>());
        MonitorData data = null;
        for (ProfilingDataListener view : views) {
            MonitorDataModel model = view instanceof MeasurementView ? ((MeasurementView) view).getDataModel() : null;
            if (model != null) {
                data = model.load();
                view.profilingDataAvailable(new DataAvailableInfo(this, data));
            }
        }
        // Kept for getMonitorSummary.
        if (data instanceof MonitorHistoryData)
            monitorHistory = (MonitorHistoryData) data;
        // Other views get the last record loaded, e.g. with views A, B, C where only B is not a
        // measurement view, B gets C's record. If no model loaded one, they get nothing.
        for (ProfilingDataListener view : views) {
            if (data != null && !(view instanceof MeasurementView))
                view.profilingDataAvailable(new DataAvailableInfo(this, data));
        }
    }

    /**
     * Tells the measurement views that the data of their data sessions changed.
     */
    public void requestUpdate() {
        // Iterates over a copy, so views may register while they are updated.
        for (MeasurementView view : new ArrayList<>(measurementViews)) {
            // The session change comes before the data change for each view.
            view.sessionChanged(new SessionEvent(view.getDataProvider().getId()));
            view.dataChanged();
        }
    }

    /** Live: whether monitor events are recorded and read on each refresh. */
    public boolean isMonitorRecordingActive() {
        // Always false for a snapshot file or a heap dump.
        return isLive() && monitorRecording && monitorUpdates;
    }

    public void setMonitorRecording(boolean monitorRecording) {
        // Turning recording on or off turns the updates with it.
        this.monitorRecording = monitorUpdates = monitorRecording;
    }

    public void resumeMonitorUpdates() {
        // Updates resume only while monitors are recorded.
        monitorUpdates = monitorRecording;
    }

    /**
     * The kinds of events of the monitor history last read, those that all views of the history
     * show.
     */
    public List<ProfilingSummary.Item> getMonitorSummary() {
        List<ProfilingSummary.Item> items = new ArrayList<>();
        if (monitorHistory != null) {
            // An item is kept only if every SummaryFilter view of the history accepts it. Other
            // views restrict nothing, and with no history read the list is empty.
            for (ProfilingSummary.Item item : monitorHistory.getSummary().getItems()) {
                boolean shown = true;
                for (ProfilingDataListener view : recordingViews.getOrDefault(MonitorHistoryData.class, new ArrayList<>()))
                    shown &= !(view instanceof SummaryFilter) || ((SummaryFilter) view).accept(item);
                if (shown)
                    items.add(item);
            }
        }
        return items;
    }
}
