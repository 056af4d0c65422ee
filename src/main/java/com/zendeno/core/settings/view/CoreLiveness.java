package com.zendeno.core.settings.view;

/**
 * Which recorded allocations a view shows: of objects still alive, of collected ones, or all.
 */
public enum CoreLiveness {
    LIVE,
    GCED,
    ALL
}
