package com.zendeno.frontend.view.calltree.common;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * The icons of call tree nodes.
 */
public class NodeIcons {
    /**
     * Loaded once, when the class is first used, and shared by all nodes.
     */
    public static final Icon METHOD_ICON = IconLoader.load("method_16.png");
    /** For nodes that stand for no known method. */
    public static final Icon FALLBACK_ICON = IconLoader.load("fallback_16.png");
}
