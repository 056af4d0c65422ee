/*
 * Shows the rows of a comparison of objects in a sortable table, rebuilt from the
 * ComparisonDataSource on dataChanged. Each ValuePair cell is drawn right-aligned as the signed
 * difference followed by the first and second value, all formatted by the unit of its column. The
 * popup menu holds an allocation call tree action and an allocation hot spot action, each enabled
 * by whether a row is selected. getSelectedRow maps the table's selection through the sorter into
 * the row list.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.action.AllocationCallTreeAction;
import com.zendeno.frontend.comparison.action.AllocationHotSpotAction;
import com.zendeno.frontend.comparison.action.ComparisonAction;
import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.frontend.comparison.table.model.entries.ComparisonNode;
import com.zendeno.frontend.ui.table.DataView;
import com.zendeno.frontend.ui.table.rows.RowProvider;
import com.zendeno.frontend.components.tables.units.ValueUnit;
import com.zendeno.shared.config.ObjectsComparisonSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The table of a comparison of objects: each value column shows the difference from the first to
 * the second snapshot with both values; its popup menu opens the follow-up comparisons of the
 * selected row.
 */
public class ObjectsComparisonView extends JPanel implements DataView<ComparisonFrame>, ComparisonNode, RowProvider {
    private final ComparisonDataSource dataSource;
    private final ComparisonColumns columns;
    private final JTable table;
    /**
     * Replaced as a whole on each dataChanged, and empty until then.
     */
    private List<ComparisonRow> rows = new ArrayList<>();

    public ObjectsComparisonView(ComparisonDataSource dataSource) {
        super(new BorderLayout());
        this.dataSource = dataSource;
        columns = new ComparisonColumns(this);
        table = new JTable(columns);
        table.setName("comparison");
        // Sorting makes view and model row indexes differ, which getSelectedRow converts.
        table.setAutoCreateRowSorter(true);
        table.setDefaultRenderer(ValuePair.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                ValuePair pair = (ValuePair) value;
                // The column index is converted to model order because columns can be moved, and
                // the model gives the unit per column.
                ValueUnit unit = columns.getValueType(table.convertColumnIndexToModel(column));
                // Only a positive difference gets a plus: from 1200 to 1500 the text reads +300
                // followed by (1200 → 1500), each number in the column's unit format.
                String text = (pair.getDifference() > 0 ? "+" : "") + unit.format(pair.getDifference())
                        + "  (" + unit.format(pair.getFirst()) + " \u2192 " + unit.format(pair.getSecond()) + ")";
                setHorizontalAlignment(SwingConstants.RIGHT);
                return super.getTableCellRendererComponent(table, text, selected, focus, row, column);
            }
        });
        JPopupMenu menu = new JPopupMenu();
        for (ComparisonAction action : new ComparisonAction[] {new AllocationCallTreeAction(this), new AllocationHotSpotAction(this)}) {
            menu.add(action);
            // Each action gets its own listener and is enabled only while a row is selected.
            table.getSelectionModel().addListSelectionListener(e -> action.setEnabled(getSelectedRow() != null));
        }
        table.setComponentPopupMenu(menu);
        add(new JScrollPane(table));
    }

    @Override
    public ComparisonFrame getFrame() {
        return dataSource.getFrame();
    }

    @Override
    public void dataChanged() {
        // The rows are rebuilt from the data source, then the table is told its structure changed
        // so that it reads the columns again.
        rows = dataSource.buildRows(this);
        columns.fireTableStructureChanged();
    }

    @Override
    public List<ComparisonRow> getRows() {
        return rows;
    }

    public ObjectsComparisonSettings getSettings() {
        return getFrame().getSettings();
    }

    public ComparisonDataSource getDataSource() {
        return dataSource;
    }

    /** The selected row, null if none is. */
    public ComparisonRow getSelectedRow() {
        int row = table.getSelectedRow();
        // -1 means no selection; otherwise the view index goes through the sorter to the model
        // row.
        return row < 0 ? null : rows.get(table.convertRowIndexToModel(row));
    }
}
