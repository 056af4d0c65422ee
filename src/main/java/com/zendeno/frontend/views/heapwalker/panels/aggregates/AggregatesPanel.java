/*
 * Lists the current object set as HeapAggregate rows, one per class or package, in a table whose
 * four columns (name, instance count, shallow size, retained size) read each row through a
 * HeapColumn. objectSetChanged rebuilds the rows from the model for the chosen aggregation level,
 * and sort orders them by the comparator last picked from the header while keeping selected rows
 * selected. The registered actions sit in a toolbar and in the table's popup and are enabled only
 * while a row is selected. The static tableModel and the column factory are shared with the
 * inspection groups table.
 */
package com.zendeno.frontend.views.heapwalker.panels.aggregates;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapElement;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;
import com.zendeno.frontend.common.table.ValueFormatter;
import com.zendeno.frontend.common.table.columns.ColumnType;
import com.zendeno.frontend.j.c.e.d.actions.ShowObjectSetAction;
import com.zendeno.frontend.j.c.e.d.actions.UseRetainedObjectsAction;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerPanel;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.columns.RetainedSizeColumn;
import com.zendeno.frontend.views.heapwalker.panels.base.PanelAction;
import com.zendeno.frontend.views.shared.table.columns.HeapColumn;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * The classes (or packages) of the current object set with their instance counts, shallow and
 * retained sizes; the selected ones become the next object set.
 */
public class AggregatesPanel extends HeapWalkerPanel {
    private final List<HeapColumn> columns = new ArrayList<>();
    private List<HeapAggregate> rows = new ArrayList<>();
    /**
     * The supplier reads the rows field on every call, so reassigning rows in objectSetChanged
     * takes effect without a new table model.
     */
    private final AbstractTableModel tableModel = tableModel(columns, () -> rows);
    private final JTable table = new JTable(tableModel) {
        @Override
        protected JTableHeader createDefaultTableHeader() {
            return new JTableHeader(columnModel) {
                @Override
                public String getToolTipText(MouseEvent e) {
                    // columnAtPoint gives -1 outside any column, and the view index is converted
                    // because the user can drag columns into another order.
                    int column = columnAtPoint(e.getPoint());
                    return column < 0 ? null : columns.get(convertColumnIndexToModel(column)).getToolTip();
                }
            };
        }
    };
    private AggregationLevel aggregationLevel = AggregationLevel.CLASS;
    private ValueFormatter.SizeFormat sizeFormat = ValueFormatter.SizeFormat.SCALED;
    private Comparator<HeapElement> order;

    public AggregatesPanel(HeapWalker heapWalker) {
        super(heapWalker);
        LongKeyedMap<MethodInfo> classes = heapWalker.getModel().getClassIndex().getIds();
        columns.add(column("Name", ColumnType.TEXT, e -> ((HeapAggregate) e).getClassName(classes)));
        columns.add(column("Instance Count", ColumnType.COUNT, e -> ((HeapAggregate) e).getInstanceCount()));
        columns.add(column("Shallow Size", ColumnType.SIZE, e -> ((HeapAggregate) e).getShallowSize()));
        columns.add(new RetainedSizeColumn(this));
        // The table was built while columns was empty, so this structure change makes it create
        // one TableColumn per heap column before they are configured. At this point view index i
        // still equals model index i.
        tableModel.fireTableStructureChanged();
        for (int i = 0; i < columns.size(); i++)
            columns.get(i).configure(table.getColumnModel().getColumn(i));
        // The starting order is by retained size, descending.
        order = columns.get(3).reversed();
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                HeapColumn column = columns.get(table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())));
                // reversed() returns a new comparator, so the identity test toggles. A first click
                // on a column sorts by it, a second click on the same column reverses it, and a
                // third returns to the plain order.
                order = order == column ? column.reversed() : column;
                sort();
            }
        });

        // The actions are created without keeping a reference; the toolbar and popup below are
        // filled from getActions().
        new ShowObjectSetAction(this).putValue(Action.NAME, "Use Selected Instances");
        ShowObjectSetAction wholeHeap = new ShowObjectSetAction(this);
        wholeHeap.putValue(Action.NAME, "Use All Instances in the Heap");
        wholeHeap.setHandler(e -> wholeHeap.setClassIdsOnly(true));
        new UseRetainedObjectsAction(this);
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT)), options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JPopupMenu popup = new JPopupMenu();
        for (PanelAction action : getActions()) {
            // Every action starts disabled, because no row is selected yet.
            action.setEnabled(false);
            toolBar.add(new JButton(action));
            popup.add(action);
        }
        table.setComponentPopupMenu(popup);
        table.getSelectionModel().addListSelectionListener(e -> getActions().forEach(a -> a.setEnabled(table.getSelectedRowCount() > 0)));
        JComboBox<String> level = new JComboBox<>(new String[]{"Classes", "Packages"});
        level.addActionListener(e -> {
            // Index 0 is Classes and any other index means packages; the rows are then rebuilt
            // from the model for the new level.
            aggregationLevel = level.getSelectedIndex() == 0 ? AggregationLevel.CLASS : AggregationLevel.PACKAGE;
            objectSetChanged();
        });
        options.add(level);
        JCheckBox bytes = new JCheckBox("Sizes in bytes");
        bytes.addActionListener(e -> {
            // Only how sizes are drawn changes, so a repaint is enough and the rows and their
            // order stay as they are.
            sizeFormat = bytes.isSelected() ? ValueFormatter.SizeFormat.BYTES : ValueFormatter.SizeFormat.SCALED;
            table.repaint();
        });
        options.add(bytes);
        options.add(new LinkLabel("Calculate exact retained sizes", e -> {
            // Exact retained sizes are calculated for the shown rows. The rows are then sorted
            // again, because the retained values, and with them the default order, can change.
            heapWalker.getModel().calculateExactRetainedSizes(getObjectSet(), rows);
            sort();
        }));
        JPanel north = new JPanel(new GridLayout(2, 1));
        north.add(toolBar);
        north.add(options);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table));
    }

    public HeapColumn column(String name, ColumnType type, Function<HeapElement, Object> value) {
        return new HeapColumn(name, this) {
            public Object getValue(HeapElement element) {
                return value.apply(element);
            }

            protected ColumnType getColumnType() {
                return type;
            }
        };
    }

    public ValueFormatter.SizeFormat getSizeFormat() {
        return sizeFormat;
    }

    public AggregationLevel getAggregationLevel() {
        return aggregationLevel;
    }

    public HeapAggregate[] getSelectedAggregates() {
        int[] selected = table.getSelectedRows();
        // The table has no row sorter, so each selected view index is also the index into rows. An
        // empty selection gives null rather than an empty array.
        return selected.length == 0 ? null : Arrays.stream(selected).mapToObj(rows::get).toArray(HeapAggregate[]::new);
    }

    /**
     * Shows the heap walker's current object set.
     */
    public void objectSetChanged() {
        List<HeapAggregate> aggregates = getHeapWalker().getModel().getAggregates(getObjectSet());
        // Clearing the selection first matters: sort reads the selected indices and maps them
        // through the new rows list, where old indices could point past its end.
        table.clearSelection();
        rows = new ArrayList<HeapAggregate>(HeapGroup.filter(aggregates, aggregationLevel, getHeapWalker().getModel().getClassIndex().getIds(), null));
        sort();
    }

    /**
     * Sorts the rows, keeping the selected ones selected.
     */
    private void sort() {
        // Selected rows are remembered as objects because fireTableDataChanged clears the
        // selection. Each is reselected at its new index: with A selected in [A, B] sorted to [B,
        // A], row 1 is selected again.
        List<HeapAggregate> selected = Arrays.stream(table.getSelectedRows()).mapToObj(rows::get).toList();
        rows.sort(order);
        tableModel.fireTableDataChanged();
        for (HeapAggregate aggregate : selected)
            if (rows.contains(aggregate))
                table.addRowSelectionInterval(rows.indexOf(aggregate), rows.indexOf(aggregate));
    }

    /**
     * A table of heap aggregates with a column for each heap column.
     */
    public static AbstractTableModel tableModel(List<HeapColumn> columns, Supplier<List<HeapAggregate>> rows) {
        // Every call goes through the supplier, so the row count and the values follow whichever
        // list it returns at that moment.
        return new AbstractTableModel() {
            public int getRowCount() {
                return rows.get().size();
            }

            public int getColumnCount() {
                return columns.size();
            }

            @Override
            public String getColumnName(int column) {
                return columns.get(column).getName();
            }

            public Object getValueAt(int row, int column) {
                return columns.get(column).getValue(rows.get().get(row));
            }
        };
    }
}
