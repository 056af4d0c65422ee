package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon of a fixed size that paints nothing itself; it keeps room where an item has no icon of its
 * own.
 */
public class CustomIcon implements Icon {
    private final int width;
    private final int height;

    public CustomIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Paints nothing on purpose: only the size matters, so items without an icon line up with
     * those that have one.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}
