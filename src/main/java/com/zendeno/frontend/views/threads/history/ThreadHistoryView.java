/*
 * Lists every monitor event, sorted by waiting thread and then by start time, in a read-only
 * table. Becoming visible asks the recording controller for the monitor history, and each delivery
 * rebuilds the rows. The events list stays parallel to the rows, so selecting a row sets the
 * window's thread selection. The id of the selected event is remembered, which lets a selection
 * survive a reload or be made before the data arrives.
 */
package com.zendeno.frontend.views.threads.history;

import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.data.records.MonitorHistoryData;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.frontend.views.ThreadViewGroup;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The history of the threads: when each thread waited for a monitor, thread by thread. Selecting a
 * row selects its thread in the window.
 */
public class ThreadHistoryView extends JPanel implements ProfilingDataListener {
    private final DefaultTableModel model = new DefaultTableModel(new String[] {"Thread", "State", "Start", "Duration (ms)", "Monitor"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final ThreadHistoryNavigator navigator = new ThreadHistoryNavigator(this);
    /**
     * Row i of the table shows events.get(i); the selection listener depends on this order.
     */
    private final List<MonitorEvent> events = new ArrayList<>();
    /**
     * -1 means that no event has been selected yet.
     */
    private long selectedEventId = -1;

    public ThreadHistoryView(ThreadViewGroup group) {
        super(new BorderLayout());
        add(new JScrollPane(table));
        group.getProfilerWindow().getRecordingController().registerViewForRecordings(MonitorHistoryData.class, this);
        // the monitor history is read when the view shows
        addHierarchyListener(e -> {
            // Only a change to showing makes a request; hiding the view does not.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
                group.getProfilerWindow().getRecordingController().requestMonitorHistory();
        });
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            // The id changes only when a row is selected, so a cleared selection keeps the last id
            // for a later reload, while the window's thread selection becomes null.
            if (row > -1)
                selectedEventId = events.get(row).getId();
            group.getProfilerWindow().setThreadSelection(row < 0 ? null : events.get(row).getWaitingThread());
        });
    }

    public ThreadHistoryNavigator getNavigator() {
        return navigator;
    }

    public void profilingDataAvailable(DataAvailableInfo info) {
        events.clear();
        ((MonitorHistoryData) info.getData()).copyEvents(events, false);
        // For example, thread A at times 5 and 2 and thread B at time 1 give the rows A@2, A@5,
        // B@1.
        events.sort(Comparator.comparing(MonitorEvent::getWaitingThread).thenComparing(MonitorEvent::getStartTime));
        model.setRowCount(0);
        // Start times are milliseconds since the epoch shown in local time, such as 14:03:07.250.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        for (MonitorEvent event : events) {
            model.addRow(new Object[] {event.getWaitingThread(), event.getType() == MonitorEvent.BLOCKING ? "Blocked" : "Waiting",
                format.format(new Date(event.getStartTime())), event.getDuration(), event.getMonitor()});
        }
        select(selectedEventId);
    }

    /** Selects the event, also once it is read. */
    void select(long eventId) {
        // Stored first, so an id that is not loaded yet gets selected on the next delivery.
        selectedEventId = eventId;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getId() == eventId) {
                // setSelectionInterval replaces the selection, so if several rows match, the last
                // one stays selected.
                table.getSelectionModel().setSelectionInterval(i, i);
                table.scrollRectToVisible(table.getCellRect(i, 0, true));
            }
        }
    }
}
