package com.zendeno.core.data.settings;

/**
 * Whether the time of unprofiled classes goes to their callers or stays in hotspots of their own.
 */
public enum UnprofiledClassesHandling {
    MERGE,
    SEPARATE
}
