/*
 * Loads the deferred and direct operation icons of the probe views once, at class initialization,
 * and shares them as constants.
 */
package com.zendeno.frontend.ui.base.icons;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * The icons of the probe views.
 */
public class ProbeIcons {
    public static final Icon DEFERRED_OPERATION_ICON = IconLoader.load("deferred_operation_16.png");
    public static final Icon DIRECT_OPERATION_ICON = IconLoader.load("direct_operation_16.png");
}
