/*
 * Describes one column of a table of HeapElement rows by a fixed name, an optional tool tip and a
 * column type, with subclasses supplying each element's value and the type. configure puts a
 * renderer and a preferred width, both chosen from the type, on a Swing TableColumn. The same
 * object serves as the comparator that orders rows by the column's value. The renderer reads the
 * panel's size format each time a cell is drawn, so a changed format shows at the next repaint.
 */
package com.zendeno.frontend.views.shared.table.columns;

import com.welneria.framework.gui.Renderers;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.table.CellRenderer;
import com.zendeno.core.data.HeapElement;
import com.zendeno.frontend.common.table.ValueFormatter;
import com.zendeno.frontend.common.table.columns.ColumnType;
import com.zendeno.frontend.common.table.units.ValueKind;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.AggregatesPanel;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A column of the heap walker's aggregates table: its value for each row, its renderer and the
 * order of its rows.
 */
public abstract class HeapColumn implements Comparator<HeapElement> {
    private final String name;
    private final AggregatesPanel view;
    private String toolTip;

    protected HeapColumn(String name, AggregatesPanel view) {
        this.name = name;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    public String getToolTip() {
        return toolTip;
    }

    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    public AggregatesPanel getTableView() {
        return view;
    }

    public abstract Object getValue(HeapElement element);

    protected abstract ColumnType getColumnType();

    /**
     * Draws text, and counts and sizes right-aligned as the view formats them.
     */
    protected CellRenderer createRenderer() {
        // The third argument is true for every column type except TEXT.
        return new Renderers.StyledRenderer(4, false, getColumnType() != ColumnType.TEXT) {
            @Override
            protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
                StringBuilder text = new StringBuilder();
                // TEXT values are escaped so that characters in them show as text in the styled
                // label; any other value must be a Long, or the cast fails. SIZE columns format it
                // as a size and every other non-text type as a count.
                if (getColumnType() == ColumnType.TEXT)
                    text.append(StyledLabelUtil.escape(String.valueOf(value)));
                else
                    ValueFormatter.append(text, (Long) value, getColumnType() == ColumnType.SIZE ? ValueKind.SIZE : ValueKind.COUNT, view.getSizeFormat());
                super.customizeStyledLabel(table, text.toString(), selected, hasFocus, row, column);
            }
        };
    }

    protected int getDefaultWidth() {
        // Text columns start 400 wide and all others 100 wide.
        return getColumnType() == ColumnType.TEXT ? 400 : 100;
    }

    public void configure(TableColumn column) {
        column.setCellRenderer(createRenderer());
        column.setPreferredWidth(getDefaultWidth());
    }

    /**
     * Orders the rows by the values of the column.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(HeapElement e1, HeapElement e2) {
        // Sorts in ascending natural order, so getValue must return non-null values that are
        // comparable with each other; a null value throws NullPointerException.
        return ((Comparable) getValue(e1)).compareTo(getValue(e2));
    }
}
