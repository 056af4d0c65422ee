package com.zendeno.core.model.options;

/**
 * Which recorded objects a view shows: those still alive, those garbage collected, or both.
 */
public enum LivenessType {
    LIVE,
    GCED,
    /**
     * ALL is the union of the LIVE and the GCED objects.
     */
    ALL
}
