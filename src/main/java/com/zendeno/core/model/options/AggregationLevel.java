package com.zendeno.core.model.options;

/**
 * What the nodes of a view stand for: methods, classes, packages or J2EE components.
 */
public enum AggregationLevel {
    /**
     * Declaration order sets each constant's ordinal; reordering changes the ordinals.
     */
    METHOD,
    CLASS,
    PACKAGE,
    J2EE_COMPONENTS
}
