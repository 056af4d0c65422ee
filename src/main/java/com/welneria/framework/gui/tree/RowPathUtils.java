package com.welneria.framework.gui.tree;

import com.jidesoft.grid.ExpandableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a row path, from its top-level row down to the row that ends it.
 */
public class RowPathUtils {
    private final ExpandableRow[] rows;

    private RowPathUtils(ExpandableRow[] rows) {
        this.rows = rows;
    }

    /**
     * A null row gives an empty path.
     */
    public static RowPathUtils resolve(ExpandableRow last) {
        List<ExpandableRow> rows = new ArrayList<>();
        // Walks up until the parent is null, inserting at the front so the top-level row comes
        // first.
        for (ExpandableRow row = last; row != null; row = row.getParent())
            rows.add(0, row);
        return new RowPathUtils(rows.toArray(new ExpandableRow[0]));
    }

    public ExpandableRow[] getRows() {
        // The array itself, not a copy.
        return rows;
    }
}
