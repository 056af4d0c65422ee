package com.welneria.framework.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer of a table column's cells.
 */
public class CellRenderer extends DefaultTableCellRenderer {
}
