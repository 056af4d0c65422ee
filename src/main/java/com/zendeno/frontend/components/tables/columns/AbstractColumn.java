package com.zendeno.frontend.components.tables.columns;

import com.welneria.framework.gui.table.CustomCellRenderer;

import java.util.Comparator;

import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;

/**
 * A column of a table with rows of type T: its titles, help text, width and renderer, and the
 * order of the rows when the table is sorted by it (by the values, unless a subclass compares
 * otherwise).
 */
public abstract class AbstractColumn<T> implements Comparator<T> {
    private final String name;
    private final String longName;
    private String helpText;
    /**
     * Null until setup runs. An install before then sets a null renderer, and the table uses its
     * default.
     */
    private CustomCellRenderer renderer;

    protected AbstractColumn(String name, String longName) {
        this.name = name;
        this.longName = longName;
    }

    public String getName() {
        return name;
    }

    public abstract Object getValue(T row);

    protected abstract ColumnType getType();

    protected abstract int getWidth();

    protected abstract int getPriority();

    protected abstract boolean isOptional();

    /**
     * Makes the renderer; the subclass calls it once the fields that its renderer needs are set.
     */
    protected void setup() {
        // Not called from this constructor, because createRenderer reads getType, which a subclass
        // may answer from fields set only after super returns.
        renderer = createRenderer();
    }

    /**
     * A renderer that shows the values as formatValue formats fractional numbers, numbers on the
     * right.
     */
    protected CustomCellRenderer createRenderer() {
        CustomCellRenderer renderer = new CustomCellRenderer() {
            @Override
            protected void setValue(Object value) {
                // Only fractional numbers go through formatValue, and they must be Numbers.
                // Everything else, null included, shows as String.valueOf, so a null reads "null".
                setText(getType() == ColumnType.FRACTIONAL_NUMBER ? formatValue(((Number) value).doubleValue())
                    : String.valueOf(value));
            }
        };
        // Only STRING is left-aligned; every other type, CUSTOM included, is right-aligned.
        renderer.setHorizontalAlignment(getType() == ColumnType.STRING ? SwingConstants.LEFT : SwingConstants.RIGHT);
        return renderer;
    }

    protected String formatValue(double value) {
        return String.valueOf(value);
    }

    protected void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    /**
     * The long title with the help text, as HTML.
     */
    public String getToolTip() {
        // The help text goes on a second line, and only when it is set.
        return "<html><b>" + longName + "</b>" + (helpText == null ? "" : "<br>" + helpText) + "</html>";
    }

    /**
     * Shows this column in the table column: its width and renderer.
     */
    public void install(TableColumn column) {
        column.setPreferredWidth(getWidth());
        column.setCellRenderer(renderer);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(T row1, T row2) {
        // Sorting needs values that are Comparable with each other. A null value throws
        // NullPointerException, and one that isn't Comparable throws ClassCastException.
        return ((Comparable) getValue(row1)).compareTo(getValue(row2));
    }
}
