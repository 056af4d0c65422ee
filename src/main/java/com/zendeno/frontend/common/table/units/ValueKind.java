package com.zendeno.frontend.common.table.units;

/**
 * What a number in a table stands for.
 */
public enum ValueKind {
    /**
     * Formatted as a plain number without a unit.
     */
    COUNT,
    /** bytes */
    SIZE
}
