package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;

/**
 * Sizes of rows of components.
 */
public class ComponentSizes {
    /**
     * Gives all components the largest preferred size among them.
     */
    public static void makeSameSize(Component[] components) {
        // Two passes, because the largest width and the largest height may come from different
        // components; on an empty array nothing changes.
        Dimension size = new Dimension();
        for (Component component : components) {
            size.width = Math.max(size.width, component.getPreferredSize().width);
            size.height = Math.max(size.height, component.getPreferredSize().height);
        }
        for (Component component : components) {
            // Maximum size is set too, so box layouts cannot stretch one component past the
            // others.
            component.setPreferredSize(size);
            component.setMaximumSize(size);
        }
    }
}
