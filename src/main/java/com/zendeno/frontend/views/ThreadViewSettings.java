/*
 * Stores one flag of the thread views, whether current monitors are chosen, in a plain field that
 * starts false and sends no notice when set.
 */
package com.zendeno.frontend.views;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.views.ViewSettings;

/**
 * The settings of the thread views.
 */
public class ThreadViewSettings extends ViewSettings<ProfilerWindow> {
    private boolean currentMonitors;

    public boolean isCurrentMonitors() {
        return currentMonitors;
    }

    public void setCurrentMonitors(boolean currentMonitors) {
        this.currentMonitors = currentMonitors;
    }
}
