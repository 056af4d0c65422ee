package com.zendeno.frontend.views;

import com.zendeno.frontend.ProfilerWindow;

import javax.swing.Action;

/**
 * Where a view lives: the window whose session it shows.
 */
public interface ViewContext {
    ProfilerWindow getProfilerWindow();

    /** The action of the view that this one links to, if any. */
    default Action getLinkedView() {
        // Views without a linked view keep this default of null.
        return null;
    }
}
