package com.zendeno.elevation;

/**
 * A helper with administrator rights could not be started or reached.
 */
public class ElevationFailure extends Exception {
    /**
     * Kept apart from ElevationDenied so callers can tell a failure from a refusal.
     */
    public ElevationFailure(String message) {
        super(message);
    }
}
