package com.welneria.framework.gui.table;

import javax.swing.table.TableCellRenderer;

/**
 * The renderer of a table column.
 */
public interface CellRenderer extends TableCellRenderer {
}
