package com.welneria.framework.gui;

import com.jidesoft.swing.StyledLabelBuilder;
import com.welneria.framework.gui.renderers.BaseStyledTableRenderer;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Table cell renderers.
 */
public class Renderers {
    /**
     * Draws the styled text of the cell's value.
     */
    public static class StyledRenderer extends BaseStyledTableRenderer {
        private final boolean bold;

        /**
         * @param gap   the space left and right of the text
         * @param right whether the text is right-aligned
         */
        public StyledRenderer(int gap, boolean bold, boolean right) {
            this.bold = bold;
            // The same gap is applied on the left and the right.
            setBorder(BorderFactory.createEmptyBorder(0, gap, 0, gap));
            setHorizontalAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
        }

        @Override
        protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            // A null value shows as empty text; other values are read as styled markup, so literal
            // braces, colons and backslashes need StyledLabelUtil.escape.
            StyledLabelBuilder.setStyledText(this, value == null ? "" : value.toString());
            // Deriving bold from an already bold font stays bold, so repeating this for each cell
            // does no harm.
            if (bold)
                setFont(getFont().deriveFont(Font.BOLD));
        }
    }
}
