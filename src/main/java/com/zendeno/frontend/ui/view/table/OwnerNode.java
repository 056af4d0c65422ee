package com.zendeno.frontend.ui.view.table;

/**
 * What owns a tree of rows: the view that shows it.
 */
public interface OwnerNode {
    /** Whether rows are measured by their instance counts, otherwise by their sizes. */
    boolean isCountingInstances();
}
