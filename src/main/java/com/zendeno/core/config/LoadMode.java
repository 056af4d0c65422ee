package com.zendeno.core.config;

/**
 * How a snapshot is loaded. NONE: read as it is, with nothing indexed.
 */
public enum LoadMode {
    /**
     * NONE is the only value, so every load reads the snapshot as it is.
     */
    NONE
}
