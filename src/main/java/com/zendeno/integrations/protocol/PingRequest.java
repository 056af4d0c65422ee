package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Sent both ways: the IDE checks that the GUI still listens; the GUI tells that a profiling
 * request has been served, so that the IDE cleans up after it.
 */
public class PingRequest implements Serializable {

    /**
     * There are no fields: the type alone is the message, in either direction.
     */
    private static final long serialVersionUID = -2440281497236005522L;
}
