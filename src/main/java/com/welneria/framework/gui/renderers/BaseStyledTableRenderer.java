/*
 * Renders table cells as a jide StyledLabel, with one label reused for every cell. Each call first
 * resets background, foreground and font from the table and the cell's selection state, then lets
 * customizeStyledLabel set the text.
 */
package com.welneria.framework.gui.renderers;

import com.jidesoft.swing.StyledLabel;
import com.welneria.framework.gui.table.CellRenderer;

import java.awt.Component;

import javax.swing.JTable;

/**
 * A table cell renderer that draws styled text; subclasses set it in customizeStyledLabel.
 */
public class BaseStyledTableRenderer extends StyledLabel implements CellRenderer {
    public BaseStyledTableRenderer() {
        // Without this the label does not fill its background, so the selection colour would not
        // show.
        setOpaque(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setFont(table.getFont());
        customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        return this;
    }

    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
    }
}
