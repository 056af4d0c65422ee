/*
 * Paints the check mark of a radio button menu item: a 16-pixel square that holds a dot in the
 * component's foreground colour only while the component is a selected AbstractButton.
 */
package com.welneria.framework.gui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * The check icon of a radio button menu item: a dot while the item is selected.
 */
public class RadioButtonMenuItemIcon implements Icon, UIResource {
    private static final int SIZE = 16;

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (c instanceof AbstractButton && ((AbstractButton) c).isSelected()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c.getForeground());
            // SIZE / 2 - 3 is 5, so the 6-pixel dot covers x + 5 to x + 11 and sits centred in the
            // square.
            g2.fillOval(x + SIZE / 2 - 3, y + SIZE / 2 - 3, 6, 6);
            g2.dispose();
        }
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }
}
