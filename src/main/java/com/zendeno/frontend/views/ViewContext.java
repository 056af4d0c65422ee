package com.zendeno.frontend.views;

import com.zendeno.frontend.ProfilerWindow;

/**
 * Where a view lives: the window whose session it shows.
 */
public interface ViewContext {
    ProfilerWindow getProfilerWindow();
}
