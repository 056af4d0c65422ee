package com.welneria.framework.gui;

import javax.swing.Icon;

/**
 * Icons that the look and feel uses for all components.
 */
public class GuiIcons {
    /**
     * Loaded when the class is initialized; a missing resource gives a blank 16x16 icon, never
     * null.
     */
    public static final Icon TREE_LEAF = IconLoader.loadIcon("tree_leaf_16.png");
    public static final Icon TREE_OPEN = IconLoader.loadIcon("tree_open_16.png");
    public static final Icon TREE_CLOSED = IconLoader.loadIcon("tree_closed_16.png");
}
