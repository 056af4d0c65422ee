package com.zendeno.frontend.ui.views.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a view's table with their columns; it keeps a copy of the rows that it is given and
 * shows those that it accepts.
 */
public class ViewTableModel<T> extends AbstractTableModel {
    private final List<ColumnDescriptor<T>> columns = new ArrayList<>();
    /**
     * allRows is replaced on each setRows, while rows is cleared in place, so the list from
     * getRows stays the same object.
     */
    private List<T> allRows = new ArrayList<>();
    private final List<T> rows = new ArrayList<>();

    public void addColumn(ColumnDescriptor<T> column) {
        columns.add(column);
    }

    public List<ColumnDescriptor<T>> getColumns() {
        return columns;
    }

    public void setRows(List<T> rows) {
        // A copy: later changes to the caller's list show only after another setRows, and a null
        // list throws NullPointerException.
        allRows = new ArrayList<>(rows);
        reload();
    }

    /** The rows shown, after the filter. */
    protected List<T> getRows() {
        return rows;
    }

    public T getRow(int index) {
        return rows.get(index);
    }

    public int indexOf(T row) {
        // Uses equals; gives -1 for a row that is filtered out or absent.
        return rows.indexOf(row);
    }

    /** Applies the filter again. */
    public void reload() {
        rows.clear();
        for (T row : allRows) {
            // accept runs for every row on each reload.
            if (accept(row))
                rows.add(row);
        }
        // A data change keeps the table's columns and their renderers.
        fireTableDataChanged();
    }

    protected boolean accept(T row) {
        return true;
    }

    public void updateColumns() {
        // The table makes new columns; AbstractTableView then applies renderers and widths again.
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columns.get(column).getValueClass();
    }

    @Override
    public Object getValueAt(int row, int column) {
        return columns.get(column).getValue(rows.get(row));
    }
}
