/*
 * Stands in for JIDE Grids' BasicSortableTableHeaderUIDelegate (commercial). JIDE's own sortable table
 * model is not here: a click sorts a table's RowSorter through the basic header handler, which the
 * delegating UI calls before this delegate, so a second toggle here would undo it.
 */
package com.jidesoft.plaf.basic;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;

public class BasicSortableTableHeaderUIDelegate extends BasicCellStyleTableHeaderUIDelegate {
    public BasicSortableTableHeaderUIDelegate(JTableHeader header, CellRendererPane rendererPane) {
        super(header, rendererPane);
    }
}
