/*
 * Lets callers make tooltip entries without reaching the package-private Entry constructor.
 */
package com.zendeno.frontend.ui.base.views.tooltips;

import javax.swing.Icon;

/**
 * Creates the entries of tooltips.
 */
public class TooltipFactory {
    public static TooltipBuilder.Entry create(Icon icon, String title, String html) {
        return new TooltipBuilder.Entry(icon, title, html);
    }
}
