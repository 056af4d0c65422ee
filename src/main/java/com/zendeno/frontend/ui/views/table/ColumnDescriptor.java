package com.zendeno.frontend.ui.views.table;

import com.welneria.framework.gui.table.CellRenderer;

/**
 * A column of a view's table with rows of type T.
 */
public abstract class ColumnDescriptor<T> {
    private final String name;
    private CellRenderer renderer;

    protected ColumnDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The value's class should match getValueClass, which the table uses to pick the renderer for
     * the column.
     */
    public abstract Object getValue(T row);

    protected abstract ColumnType getColumnType();

    /** A custom column's renderer; null takes the table's renderer for the type. */
    protected CellRenderer createRenderer() {
        return null;
    }

    /** A negative width forces none. */
    protected int getPreferredWidth() {
        // applyColumns applies only a positive width.
        return 100;
    }

    public Class<?> getValueClass() {
        return getColumnType().getValueClass();
    }

    public CellRenderer getRenderer() {
        // Created once on first use; a null result is asked for again on every call.
        if (renderer == null)
            renderer = createRenderer();
        return renderer;
    }
}
