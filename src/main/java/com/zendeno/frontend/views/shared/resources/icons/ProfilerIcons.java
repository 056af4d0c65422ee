/*
 * Holds icons as constants, so each IconLoader.load call runs once, when the class initializes.
 */
package com.zendeno.frontend.views.shared.resources.icons;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the views' actions.
 */
public class ProfilerIcons {
    public static final Icon ADD_EXCEPTIONAL_METHOD = IconLoader.load("add_exceptional_method_16.png");
}
