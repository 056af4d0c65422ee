package com.zendeno.core.comm.events;

/**
 * Receives the events of a connection: progress, answers and errors.
 */
public interface CommEventListener {
    /**
     * Every kind of event comes through here; use getType to tell them apart.
     */
    void comEventRaised(CommEvent event);
}
