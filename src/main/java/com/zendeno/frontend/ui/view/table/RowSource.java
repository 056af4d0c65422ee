package com.zendeno.frontend.ui.view.table;

import com.zendeno.frontend.allocation.TreeRow;

/**
 * The rows that a table of objects shows, in order.
 */
public interface RowSource {
    int getRowCount();

    /**
     * row runs from 0 to getRowCount() - 1, in display order.
     */
    TreeRow getTreeRow(int row);
}
