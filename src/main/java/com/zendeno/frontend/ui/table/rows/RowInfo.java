package com.zendeno.frontend.ui.table.rows;

/**
 * What a table row tells about itself: its label, description and tool tip, each may be null.
 */
public interface RowInfo {
    /**
     * Callers must handle null from each of the three methods.
     */
    String getLabel();

    String getDescription();

    String getTooltip();
}
