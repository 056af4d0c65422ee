package com.zendeno.frontend.ui.view.table;

import com.jidesoft.grid.ExpandableRow;

/**
 * A row as the end of the path of rows from its top-level row down to it.
 */
public interface RowPath extends ExpandableRow {
}
