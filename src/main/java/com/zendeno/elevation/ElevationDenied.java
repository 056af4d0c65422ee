package com.zendeno.elevation;

/**
 * The user refused to run a helper with administrator rights.
 */
public class ElevationDenied extends Exception {
    /**
     * Checked, so callers must handle a refusal apart from a failure.
     */
    public ElevationDenied(String message) {
        super(message);
    }
}
