package com.zendeno.frontend;

/**
 * Hands the updates that the window reads from its session to the views that listen for them.
 */
public class DataNotifier {
    private final ProfilerWindow window;

    DataNotifier(ProfilerWindow window) {
        this.window = window;
    }

    /**
     * Whether the data comes from a snapshot file, which does not change, rather than a live agent.
     */
    public boolean isOfflineMode() {
        ProfilingSession session = window.getSession();
        return session == null || !session.isLive();
    }
}
