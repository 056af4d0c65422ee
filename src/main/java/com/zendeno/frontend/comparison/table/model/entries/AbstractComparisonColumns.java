/*
 * Adapts a comparison's row source to a three-column Swing table model: column 0 is the row name,
 * and columns 1 and 2 are the two quantities as ValuePairs that the subclass supplies. Rows are
 * read from the source on every call, so the row count and cells always reflect the source as it
 * is now.
 */
package com.zendeno.frontend.comparison.table.model.entries;

import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.frontend.ui.table.rows.RowProvider;
import com.zendeno.frontend.components.tables.units.ValueUnit;

import javax.swing.table.AbstractTableModel;

/**
 * The table of a comparison: the name and two quantities of each row of the source, each as the
 * pair of its values in both snapshots.
 */
public abstract class AbstractComparisonColumns extends AbstractTableModel {
    private final ComparisonNode item;

    protected AbstractComparisonColumns(ComparisonNode item) {
        this.item = item;
    }

    public ComparisonNode getItem() {
        return item;
    }

    public abstract RowProvider getSource();

    protected abstract String getNameLabel();

    protected abstract String getFirstColumnLabel();

    protected abstract String getSecondColumnLabel();

    public abstract ValueUnit getFirstValueType();

    public abstract ValueUnit getSecondValueType();

    public abstract ValuePair getFirstValue(ComparisonEntry row);

    public abstract ValuePair getSecondValue(ComparisonEntry row);

    @Override
    public int getRowCount() {
        return getSource().getRows().size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int column) {
        // Any column index other than 0 or 1 is treated as the second value column.
        return column == 0 ? getNameLabel() : column == 1 ? getFirstColumnLabel() : getSecondColumnLabel();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? String.class : ValuePair.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // The cast requires the source's rows to be ComparisonEntry instances; any other row type
        // throws ClassCastException here.
        ComparisonEntry entry = (ComparisonEntry) getSource().getRows().get(row);
        return column == 0 ? entry.getName() : column == 1 ? getFirstValue(entry) : getSecondValue(entry);
    }

    /** The unit of a value column. */
    public ValueUnit getValueType(int column) {
        // As in getColumnName, any column other than 1, including the name column 0, gets the
        // second column's unit.
        return column == 1 ? getFirstValueType() : getSecondValueType();
    }
}
