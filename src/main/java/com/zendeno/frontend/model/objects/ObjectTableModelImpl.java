/*
 * Serves as a table model whose row count comes from a row source and whose columns come from a
 * list of column definitions. Each cell is computed on demand by its column from the window and
 * the source's tree row. Replacing the source fires a data change, and replacing the columns fires
 * a structure change.
 */
package com.zendeno.frontend.model.objects;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.view.table.RowSource;
import com.zendeno.frontend.ui.view.table.columns.ColumnDef;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Reads the values of the rows with the columns, for the window whose session they come from.
 */
public class ObjectTableModelImpl extends AbstractTableModel implements ObjectTableModel {
    private final ProfilerWindow window;
    private RowSource source;
    /**
     * This list is empty until setColumns is called, so a new model reports no columns.
     */
    private List<ColumnDef> columns = List.of();

    public ObjectTableModelImpl(ProfilerWindow window) {
        this.window = window;
    }

    @Override
    public void setSource(RowSource source) {
        this.source = source;
        fireTableDataChanged();
    }

    @Override
    public void setColumns(List<ColumnDef> columns) {
        this.columns = columns;
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        // With no source set, the table has no rows.
        return source == null ? 0 : source.getRowCount();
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
        return columns.get(column).getType();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Asks the source for the tree row at the table index on every call, without caching it.
        return columns.get(column).getValue(window, source.getTreeRow(row));
    }
}
