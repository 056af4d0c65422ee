package com.welneria.framework.gui;

/**
 * Sizes in pixels shared by the layouts of panels.
 */
public class LayoutConstants {
    /**
     * Shared by every panel that uses them, so a change here affects all of them.
     */
    public static final int INDENT = 20;
    public static final int HEADER_HEIGHT = 24;
    public static final int ROW_HEIGHT = 22;
}
