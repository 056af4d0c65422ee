/*
 * Table of per-method call statistics, with a histogram of the selected method's call times below
 * it. refresh and the statistics action both fetch METHOD_STATISTICS and hand it to show. show
 * refills the shared rows list, reapplies the chosen sort, rebuilds the TimeSeries, refreshes the
 * measure columns and restores the selection by method key. The table model, the columns and
 * TimeSeries all read rows, and getSelectedMethod indexes it by table row. Header clicks set the
 * sort comparator, and selection changes feed the histogram and enable the exceptional-method
 * action.
 */
package com.zendeno.frontend.views.sections.methods;

import com.welneria.framework.gui.ProfilerUI;
import com.zendeno.common.charts.data.ChartData;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.MethodStatistics;
import com.zendeno.core.data.MethodStats;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.methods.actions.AddExceptionalMethodAction;
import com.zendeno.frontend.views.methods.actions.LogarithmicInvocationsAction;
import com.zendeno.frontend.views.methods.actions.MethodStatisticsAction;
import com.zendeno.frontend.views.methods.columns.AverageTimeColumn;
import com.zendeno.frontend.views.methods.columns.InvocationsColumn;
import com.zendeno.frontend.views.methods.columns.MaxTimeColumn;
import com.zendeno.frontend.views.methods.columns.MeasureColumn;
import com.zendeno.frontend.views.methods.columns.MedianTimeColumn;
import com.zendeno.frontend.views.methods.columns.MethodNameColumn;
import com.zendeno.frontend.views.methods.columns.MethodTableColumn;
import com.zendeno.frontend.views.methods.columns.MinTimeColumn;
import com.zendeno.frontend.views.methods.columns.OutlierCoefficientColumn;
import com.zendeno.frontend.views.methods.columns.StdDevColumn;
import com.zendeno.frontend.views.methods.columns.TotalTimeColumn;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.LongStream;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * The method statistics: the calls of each method that the agent recorded (the session's
 * METHOD_STATISTICS), a column per figure, and the invocation times of the selected method. A click
 * on a column's header sorts the methods by it, a second one the other way. On a live session the
 * statistics action starts and stops the recording; a snapshot shows what was recorded.
 */
public class MethodsView extends JPanel implements ViewHost, ViewGroup.Refreshable {
    private final ProfilerWindow window;
    /**
     * A column's position in this list is its table model index. The install loop, the tooltip and
     * the sort click all rely on this to map a table column back to its entry.
     */
    private final List<MethodTableColumn> columns = List.of(new MethodNameColumn(this), new InvocationsColumn(this),
        new TotalTimeColumn(this), new AverageTimeColumn(this), new MedianTimeColumn(this), new MinTimeColumn(this),
        new MaxTimeColumn(this), new StdDevColumn(this), new OutlierCoefficientColumn(this));
    private final List<MethodStats> rows = new ArrayList<>();
    /**
     * Every cell is computed by the column's getValue on that row's MethodStats, so the model
     * caches nothing.
     */
    private final AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int column) {
            return columns.get(column).getName();
        }

        public Object getValueAt(int row, int column) {
            return columns.get(column).getValue(rows.get(row));
        }
    };
    private final JTable table = new JTable(model);
    private final InvocationsView invocations = new InvocationsView();
    private final MethodStatisticsAction statisticsAction;
    private final AddExceptionalMethodAction addExceptionalMethodAction = new AddExceptionalMethodAction(this);
    /**
     * Built from the empty list at first, then replaced on every show.
     */
    private TimeSeries timeSeries = new TimeSeries(rows);
    /**
     * Stays null until the first header click, so rows keep the order the agent sent.
     */
    private Comparator<MethodStats> order;

    public MethodsView(ViewContext context) {
        super(new BorderLayout());
        window = context.getProfilerWindow();
        // Each column configures the table column at its own index.
        for (int i = 0; i < columns.size(); i++)
            columns.get(i).install(table.getColumnModel().getColumn(i));
        JTableHeader header = new JTableHeader(table.getColumnModel()) {
            @Override
            public String getToolTipText(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                // The view column is turned into its model index, so tooltips stay right after the
                // user drags columns around.
                return column < 0 ? null : columns.get(getColumnModel().getColumn(column).getModelIndex()).getToolTip();
            }
        };
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                // A click outside any column gives -1 and is ignored.
                if (column >= 0)
                    sortBy(columns.get(header.getColumnModel().getColumn(column).getModelIndex()));
            }
        });
        table.setTableHeader(header);
        // Runs on every selection change, including the clearing that a data change causes, so the
        // histogram empties when no row is selected.
        table.getSelectionModel().addListSelectionListener(e -> {
            addExceptionalMethodAction.setEnabled(getSelectedMethod() != null);
            invocations.setMethod(getSelectedMethod());
        });

        statisticsAction = new MethodStatisticsAction(this);
        // A snapshot cannot switch recording, so the action is enabled only on a live session.
        statisticsAction.setEnabled(window.getSession().isLive());
        LogarithmicInvocationsAction logarithmicAction = new LogarithmicInvocationsAction(invocations);
        JToggleButton logarithmic = new JToggleButton(logarithmicAction);
        // The toggle button uses the model the action provides, so its pressed state follows that
        // model.
        logarithmic.setModel(logarithmicAction.getModel());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(new JButton(statisticsAction));
        toolBar.add(new JButton(addExceptionalMethodAction));
        toolBar.add(logarithmic);
        add(toolBar, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), invocations));
        // Called last, so the first fetch finds the table, toolbar and statistics action already
        // built.
        refresh();
    }

    public void refresh() {
        show((MethodStatistics) window.getSession().execute(Command.METHOD_STATISTICS));
    }

    private void show(MethodStatistics statistics) {
        // Captured before the rows are cleared, because JTable drops its selection when all data
        // changes.
        MethodStats selected = getSelectedMethod();
        window.getMethodRegistry().addNames(statistics.getNames());
        rows.clear();
        rows.addAll(statistics.getMethods());
        // Keeps the user's chosen order across refreshes.
        if (order != null)
            rows.sort(order);
        // Rebuilt from the sorted rows before the measure columns refresh, so both see the same
        // rows.
        timeSeries = new TimeSeries(rows);
        for (MethodTableColumn column : columns)
            if (column instanceof MeasureColumn)
                ((MeasureColumn) column).refresh();
        model.fireTableDataChanged();
        // Matched by key, not by object, because the rows now come from the new statistics. A
        // method that is gone leaves nothing selected.
        for (int i = 0; selected != null && i < rows.size(); i++)
            if (rows.get(i).getKey() == selected.getKey())
                table.setRowSelectionInterval(i, i);
        // The action's state follows what the agent reports, not what was requested.
        statisticsAction.setRunning(statistics.isRecording());
    }

    private void sortBy(MethodTableColumn column) {
        // The first click orders by the column and a second click reverses it. A third click
        // compares the reversed comparator, which is not the column, so the order goes back to the
        // column's own.
        order = order == column ? column.reversed() : column;
        MethodStats selected = getSelectedMethod();
        rows.sort(order);
        model.fireTableDataChanged();
        // Sorting only reorders the same row objects, so indexOf finds the selected one at its new
        // position.
        if (selected != null)
            table.setRowSelectionInterval(rows.indexOf(selected), rows.indexOf(selected));
    }

    public MethodStats getSelectedMethod() {
        int row = table.getSelectedRow();
        // JTable has no row sorter by default, so a view row is also the position in rows.
        return row < 0 ? null : rows.get(row);
    }

    public ProfilerUI getWindow() {
        return window;
    }

    public StatsController getStatsController() {
        // Sends the switch and shows the statistics that come back, so show sets the action's
        // running state from the reply.
        return running -> show((MethodStatistics) window.getSession().execute(Command.METHOD_STATISTICS,
            new MethodStatistics.Switch(running)));
    }

    public AggregationLevel getAggregationLevel() {
        return AggregationLevel.METHOD;
    }

    /**
     * The agent records wall-clock times.
     */
    public StatisticsData getStatistics() {
        // The same ALL setting selects the total times that TimeSeries charts.
        return StatisticsData.ALL;
    }

    public TimeSeries getTimeSeries() {
        return timeSeries;
    }

    /**
     * The times that the time columns chart: the total time of each method and the time of each call.
     */
    public static class TimeSeries {
        private final ChartData totalTimeData;
        private final ChartData invocationTimeData;

        TimeSeries(List<MethodStats> methods) {
            // One total per method, in the current row order.
            totalTimeData = new ChartData(methods.stream().mapToLong(m -> m.getTotalTime(StatisticsData.ALL)).toArray());
            // Every call time of every method in one flat array. Both arrays are empty when there
            // are no rows.
            invocationTimeData = new ChartData(methods.stream().flatMapToLong(m -> LongStream.of(m.getTimes())).toArray());
        }

        public ChartData getTotalTimeData() {
            return totalTimeData;
        }

        public ChartData getInvocationTimeData() {
            return invocationTimeData;
        }
    }
}
