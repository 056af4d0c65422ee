package com.zendeno.frontend.views;

import com.welneria.framework.gui.ProfilerUI;

/**
 * A view whose actions act on its window and on the recording of its statistics.
 */
public interface ViewHost {
    /**
     * This is the framework window, not the ProfilerWindow of ViewContext.
     */
    ProfilerUI getWindow();

    StatsController getStatsController();

    /**
     * Starts and stops the recording of the statistics that the view shows.
     */
    interface StatsController {
        /**
         * true starts the recording of the view's statistics and false stops it.
         */
        void setRunning(boolean running);
    }
}
