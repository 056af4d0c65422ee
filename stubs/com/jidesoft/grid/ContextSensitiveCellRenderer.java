/*
 * Stands in for JIDE Grids' ContextSensitiveCellRenderer (commercial), a DefaultTableCellRenderer; its
 * noFocusBorder is the static one that all DefaultTableCellRenderers share.
 */
package com.jidesoft.grid;

import javax.swing.table.DefaultTableCellRenderer;

public class ContextSensitiveCellRenderer extends DefaultTableCellRenderer {
}
