package com.welneria.framework.gui.columns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out the columns of a table: each is added at a position, START (+ n) from the start or END
 * after all others; columns at the same position keep the order they were added in. Separators
 * part groups of columns; a plain table shows none.
 */
public class ColumnLayout<C> {
    public static final int START = 0;
    /**
     * Integer.MAX_VALUE sorts after every other position.
     */
    public static final int END = Integer.MAX_VALUE;

    /**
     * A null column marks a separator.
     */
    private record Entry<C>(C column, int position) {
    }

    private final List<Entry<C>> entries = new ArrayList<>();

    /** A null column is left out. */
    public void add(C column, int position) {
        if (column != null)
            entries.add(new Entry<>(column, position));
    }

    public void addSeparator(int position) {
        // getColumns drops separators, so they change nothing in the list of columns.
        entries.add(new Entry<>(null, position));
    }

    public List<C> getColumns() {
        // Sorting a list's stream is stable, so columns at equal positions keep their order of
        // add.
        return entries.stream().sorted(Comparator.comparingInt(Entry::position)).map(Entry::column).filter(c -> c != null).toList();
    }
}
