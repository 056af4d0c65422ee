package com.zendeno.frontend.components.tables.columns;

/**
 * How a column shows its values: as text, as numbers, or with a renderer of its own.
 */
public enum ColumnType {
    STRING,
    INTEGER_NUMBER,
    FRACTIONAL_NUMBER,
    /**
     * The default renderer of a column aligns CUSTOM to the right, like the number types; only
     * STRING goes to the left.
     */
    CUSTOM
}
