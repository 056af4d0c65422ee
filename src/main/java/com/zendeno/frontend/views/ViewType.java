package com.zendeno.frontend.views;

/**
 * The kinds of views of the window.
 */
public enum ViewType {
    /**
     * The ordinals follow this order, so reordering the constants changes ordinal() and compareTo.
     */
    ALL_OBJECTS,
    CURRENT_MONITORS,
    MONITOR_HISTORY
}
