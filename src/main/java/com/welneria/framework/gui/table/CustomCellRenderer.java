package com.welneria.framework.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer that a table column makes for its cells.
 */
public class CustomCellRenderer extends DefaultTableCellRenderer {
}
