package com.zendeno.frontend;

/**
 * Starts and stops what the agent records, for the views that show it. A snapshot file records
 * nothing more.
 */
public class RecordingController {
    private final ProfilerWindow window;

    RecordingController(ProfilerWindow window) {
        this.window = window;
    }

    public boolean isLive() {
        ProfilingSession session = window.getSession();
        return session != null && session.isLive();
    }
}
