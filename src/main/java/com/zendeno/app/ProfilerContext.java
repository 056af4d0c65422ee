package com.zendeno.app;

/**
 * What the whole application shares.
 */
public class ProfilerContext {
    private static final ProfilerContext INSTANCE = new ProfilerContext();

    public static ProfilerContext getInstance() {
        return INSTANCE;
    }

    private final SessionSettings sessionSettings = new SessionSettings();

    public SessionSettings getSessionSettings() {
        return sessionSettings;
    }
}
