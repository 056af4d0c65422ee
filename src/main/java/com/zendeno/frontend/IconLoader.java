package com.zendeno.frontend;

import javax.swing.Icon;

/**
 * Loads the icons of the profiler's views (loadIcon, as the framework does).
 */
public class IconLoader extends com.welneria.framework.gui.IconLoader {
    public static final Icon LOGARITHMIC_INVOCATIONS = load("logarithmic_invocations_16.png");

    public static Icon load(String name) {
        return loadIcon(name);
    }
}
