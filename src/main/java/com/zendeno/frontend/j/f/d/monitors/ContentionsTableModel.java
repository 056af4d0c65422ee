/*
 * Serves as the table model of a contentions view, listing the monitor events that pass the view's
 * filters with columns for time, duration, type, monitor and threads. The model reloads whenever
 * the view's filter model reports changed contents. After each reload it scales the shared
 * duration renderer to the longest duration shown. Columns are rebuilt from scratch when stack
 * trace visibility changes, which adds or drops the owning thread column.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.frontend.ui.views.table.ColumnDescriptor;
import com.zendeno.frontend.ui.views.table.ColumnType;
import com.zendeno.frontend.ui.views.table.ViewTableModel;
import com.zendeno.frontend.views.ThreadViewSettings;
import com.zendeno.frontend.views.common.DurationRenderer;
import com.zendeno.model.monitors.metrics.DurationMetric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The monitor events of a contentions view, those that its filters let through: the kind
 * (waiting or blocking), the threshold in ms and the thread filter.
 */
public class ContentionsTableModel extends ViewTableModel<MonitorEvent> {
    private final AbstractContentionsView view;
    private final DurationRenderer durationRenderer = new DurationRenderer();
    /**
     * Decides whether the owning thread column is built, and is kept so that updateColumns
     * rebuilds with the current value.
     */
    private boolean stackTracesVisible;

    public ContentionsTableModel(AbstractContentionsView view, boolean stackTracesVisible) {
        this.view = view;
        this.stackTracesVisible = stackTracesVisible;
        addColumns();
        // Only contentsChanged triggers a reload, while additions and removals in the filter model
        // are ignored.
        view.getFilterModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
                reload();
            }
        });
    }

    private void addColumns() {
        // One formatter serves every row of the time column and shows local time with
        // milliseconds, for example 14:03:07.250.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        addColumn(column("Time", ColumnType.STRING, e -> format.format(new Date(e.getStartTime()))));
        // The duration header comes from the view's current-monitors setting, read each time the
        // columns are built, so a changed setting appears only after updateColumns.
        boolean current = ((ThreadViewSettings) view.getViewSettings()).isCurrentMonitors();
        addColumn(new ColumnDescriptor<MonitorEvent>(current ? "Waiting for" : "Duration") {
            public Object getValue(MonitorEvent e) {
                return e.getDuration();
            }

            protected ColumnType getColumnType() {
                return ColumnType.CUSTOM;
            }

            protected CellRenderer createRenderer() {
                // Every row shares this renderer, whose metric reload sets from the longest
                // duration.
                return durationRenderer;
            }
        });
        addColumn(column("Type", ColumnType.STRING, e -> e.getType() == MonitorEvent.BLOCKING ? "Blocking" : "Waiting"));
        addColumn(column("Monitor", ColumnType.STRING, MonitorEvent::getMonitor));
        addColumn(column("Waiting Thread", ColumnType.STRING, MonitorEvent::getWaitingThread));
        // the owning thread goes with the owning stack
        if (stackTracesVisible)
            addColumn(column("Owning Thread", ColumnType.STRING, MonitorEvent::getOwningThread));
    }

    /**
     * Wraps a function as a column with a fixed value source and type.
     */
    private static ColumnDescriptor<MonitorEvent> column(String name, ColumnType type, Function<MonitorEvent, Object> value) {
        return new ColumnDescriptor<MonitorEvent>(name) {
            public Object getValue(MonitorEvent row) {
                return value.apply(row);
            }

            protected ColumnType getColumnType() {
                return type;
            }
        };
    }

    @Override
    protected boolean accept(MonitorEvent event) {
        // Without a filter panel, only the thread filter applies.
        ThresholdFilterPanel filter = (ThresholdFilterPanel) view.getFilterPanel();
        if (filter != null) {
            Object kind = filter.getSelectedValue();
            // Drops events of the other kind when one kind is selected, and drops events shorter
            // than the threshold whatever their kind.
            if (kind == MonitorFilter.WAITING && event.getType() != MonitorEvent.WAITING
                || kind == MonitorFilter.BLOCKING && event.getType() != MonitorEvent.BLOCKING
                || event.getDuration() < filter.getThreshold())
                return false;
        }
        String thread = view.getWindow().getThreadSelection();
        // Filter index 0 keeps every event; any other index keeps only events whose waiting or
        // owning thread is the window's selected thread.
        return view.getFilterIndex() == 0 || thread.equals(event.getWaitingThread()) || thread.equals(event.getOwningThread());
    }

    @Override
    public void reload() {
        super.reload();
        // Because max starts at 0, an empty table gets a metric of 0.
        long max = 0;
        for (MonitorEvent event : getRows())
            max = Math.max(max, event.getDuration());
        // For example, rows lasting 5, 40 and 12 give a metric of 40.
        durationRenderer.setMetric(new DurationMetric(max));
    }

    /** The durations are scaled anew with the next reload. */
    public void clearTotals() {
        // The renderer has no metric until the next reload.
        durationRenderer.setMetric(null);
    }

    @Override
    public void updateColumns() {
        // Clearing first keeps addColumns from adding every column a second time.
        getColumns().clear();
        addColumns();
        super.updateColumns();
    }

    public void setStackTracesVisible(boolean stackTracesVisible) {
        this.stackTracesVisible = stackTracesVisible;
        updateColumns();
    }
}
