package com.zendeno.core.comm.internal;

/**
 * Ports of the profiler's local connections.
 */
public class LocalPorts {

    /**
     * The port of the helper service on the loopback interface; the system property
     * zendeno.helperPort sets another.
     */
    public static int getHelperPort() {
        // Integer.getInteger returns 8850 when the property is missing or is not a number.
        return Integer.getInteger("zendeno.helperPort", 8850);
    }
}
