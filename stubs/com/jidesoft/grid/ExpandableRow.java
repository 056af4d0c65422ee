/*
 * Stands in for JIDE Grids' com.jidesoft.grid.ExpandableRow (commercial, not on Maven Central):
 * a row of a tree table that may have child rows, with the members that the project calls.
 */
package com.jidesoft.grid;

public interface ExpandableRow {
    ExpandableRow getParent();

    boolean isExpandable();

    boolean isExpanded();

    void setExpanded(boolean expanded);
}
