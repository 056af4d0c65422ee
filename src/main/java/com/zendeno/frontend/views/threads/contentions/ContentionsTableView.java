/*
 * Builds a table with one row per monitor from the monitor history that the recording controller
 * delivers. prepareView asks for the history, and each delivery to profilingDataAvailable groups
 * the events by monitor and replaces every row. The show-in-history action is enabled while a row
 * is selected. It opens the monitor history view and, on a later event-queue turn, selects the
 * first event of that monitor that the history view accepts.
 */
package com.zendeno.frontend.views.threads.contentions;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolbarBuilder;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.data.records.MonitorHistoryData;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.frontend.j.f.c.actions.ShowInMonitorHistoryAction;
import com.zendeno.frontend.j.f.c.columns.BlockCountColumn;
import com.zendeno.frontend.j.f.c.columns.BlockDurationColumn;
import com.zendeno.frontend.j.f.c.columns.DurationColumn;
import com.zendeno.frontend.j.f.c.columns.StringColumn;
import com.zendeno.frontend.j.f.c.columns.WaitCountColumn;
import com.zendeno.frontend.j.f.c.columns.WaitDurationColumn;
import com.zendeno.frontend.j.f.d.monitors.MonitorHistoryView;
import com.zendeno.frontend.ui.views.table.AbstractTableView;
import com.zendeno.frontend.ui.views.table.ViewTableModel;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.model.monitors.ContentionStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * The monitor usage statistics: for each monitor of the monitor history, how often and how long
 * threads were blocked on it and waited on it.
 */
public class ContentionsTableView extends AbstractTableView implements ProfilingDataListener {
    private ViewTableModel<ContentionRecord> model;
    private ShowInMonitorHistoryAction showInHistory;

    public ContentionsTableView(ThreadViewGroup group) {
        super(group, group.getViewSettings());
        // Registers this view for MonitorHistoryData, which then arrives through
        // profilingDataAvailable.
        group.getProfilerWindow().getRecordingController().registerViewForRecordings(MonitorHistoryData.class, this);
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // showInHistory must already exist when the listener fires, so createActions has to run
        // first.
        getTable().getSelectionModel().addListSelectionListener(e -> showInHistory.setEnabled(getTable().getSelectedRow() > -1));
    }

    @Override
    public String getTitle() {
        return "Monitor Usage Statistics";
    }

    @Override
    protected void createActions() {
        showInHistory = new ShowInMonitorHistoryAction(this);
    }

    @Override
    protected ViewTableModel initTableModel() {
        // Kept in a field so the other methods can read rows by index.
        model = new ViewTableModel<>();
        model.addColumn(new StringColumn("Monitor"));
        model.addColumn(new BlockCountColumn());
        model.addColumn(new BlockDurationColumn(this));
        model.addColumn(new WaitCountColumn());
        model.addColumn(new WaitDurationColumn(this));
        return model;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        finishLayout();
    }

    @Override
    protected void addToolbarItems(ToolbarBuilder builder) {
        builder.add(showInHistory, ToolbarBuilder.SECTION_ACTIONS);
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        builder.add(showInHistory, MenuBuilder.SECTION_MIDDLE);
    }

    @Override
    public void prepareView() {
        getWindow().getRecordingController().requestMonitorHistory();
    }

    @Override
    protected void updateSummary() {
    }

    /** One record for each monitor, in the order of their first events. */
    public void profilingDataAvailable(DataAvailableInfo info) {
        // Copies the events out of the delivered data, then groups them by monitor name. The
        // LinkedHashMap keeps first-seen order, so events on m1, m2, m1 give two rows: m1 with two
        // events, then m2.
        List<MonitorEvent> events = new ArrayList<>();
        ((MonitorHistoryData) info.getData()).copyEvents(events, false);
        Map<String, ContentionRecord> records = new LinkedHashMap<>();
        for (MonitorEvent event : events)
            records.computeIfAbsent(event.getMonitor(), ContentionRecord::new).add(event);
        model.setRows(new ArrayList<>(records.values()));
        // Every DurationColumn gets refresh called after the new rows are in place and before
        // tableDataUpdated.
        for (Object column : model.getColumns()) {
            if (column instanceof DurationColumn)
                ((DurationColumn) column).refresh();
        }
        tableDataUpdated();
    }

    public ContentionStatistics getStatistics() {
        // Collects the records in the model's row order.
        List<ContentionRecord> records = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++)
            records.add(model.getRow(i));
        return new ContentionStatistics(records);
    }

    /**
     * Shows the monitor history with the first event of the selected monitor selected.
     */
    public void showSelectionInHistory() {
        int row = getTable().getSelectedRow();
        // With nothing selected there is nothing to show.
        if (row < 0)
            return;
        ContentionRecord record = model.getRow(row);
        ThreadViewGroup group = getContext();
        MonitorHistoryView history = group.getMonitorHistoryView();
        group.showView(history);
        // after the history view read its events again
        SwingUtilities.invokeLater(() -> {
            // Tries the record's events in order and stops at the first one that selectStack
            // accepts; if it accepts none, nothing is selected.
            for (MonitorEvent event : record.getEvents()) {
                if (history.selectStack(event))
                    break;
            }
        });
    }
}
