/*
 * Stands in for JIDE Grids' TreeTableModel (commercial): a table model of rows with child rows, which
 * it shows expanded, each child below its parent.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel<R extends Row> extends AbstractTableModel {
    private final List<Row> rows = new ArrayList<>();
    private final List<Integer> levels = new ArrayList<>();

    public void setOriginalRows(List<R> originalRows) {
        rows.clear();
        levels.clear();
        for (R row : originalRows)
            add(row, 0);
        fireTableDataChanged();
    }

    private void add(Row row, int level) {
        rows.add(row);
        levels.add(level);
        if (row.getChildren() != null) {
            for (Row child : row.getChildren())
                add(child, level + 1);
        }
    }

    public Row getRowAt(int index) {
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    /** 0 for a row at the top. */
    public int getLevel(int index) {
        return levels.get(index);
    }

    public int getRowCount() {
        return rows.size();
    }
}
