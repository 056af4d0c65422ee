package com.zendeno.frontend.ui.base.tree;

/**
 * A column of a tree table whose rows show values of type T; its values sort the rows.
 */
public abstract class TreeTableColumn<T> {
    private final String name;
    private boolean defaultSortColumn;
    private boolean sortDescending;

    protected TreeTableColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value that the rows sort by; null for none. */
    public abstract Object getValue(T value);

    /** The text that the cell shows. */
    public String getText(T value) {
        Object v = getValue(value);
        // A null value shows as an empty cell rather than the text "null".
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * Returns this so that a column can be created and configured in one expression; the same
     * holds for setSortDescending.
     */
    public TreeTableColumn<T> setDefaultSortColumn(boolean defaultSortColumn) {
        this.defaultSortColumn = defaultSortColumn;
        return this;
    }

    public boolean isDefaultSortColumn() {
        return defaultSortColumn;
    }

    public TreeTableColumn<T> setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
        return this;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }
}
