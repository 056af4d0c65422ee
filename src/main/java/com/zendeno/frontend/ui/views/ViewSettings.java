package com.zendeno.frontend.ui.views;

/**
 * The settings of the window's views.
 */
public class ViewSettings {
    private boolean compact;

    /**
     * Whether the views leave out what they can do without, such as where their data comes from.
     */
    public boolean isCompact() {
        return compact;
    }
}
