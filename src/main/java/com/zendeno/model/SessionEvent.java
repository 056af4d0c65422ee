package com.zendeno.model;

/**
 * The data of a data session changed.
 */
public class SessionEvent {
    /**
     * Only the id is carried, not the data that changed.
     */
    private final String sessionId;

    public SessionEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
