package com.zendeno.frontend.ui.table.rows;

import java.util.List;

/**
 * The rows of a table.
 */
public interface RowProvider {
    /**
     * The element type is open, so a provider may return a list of any RowInfo subtype.
     */
    List<? extends RowInfo> getRows();
}
