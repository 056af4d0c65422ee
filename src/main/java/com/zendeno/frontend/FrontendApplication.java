package com.zendeno.frontend;

import com.zendeno.common.ProfilerSetup;

/**
 * The profiler's application.
 */
public class FrontendApplication {

    /**
     * Sets up a process of the profiler that shows no window, such as the helper service.
     */
    public static void E() {
        System.setProperty("java.awt.headless", "true");
        ProfilerSetup.initialize();
    }
}
