package com.zendeno.frontend.ui.table.values;

/**
 * The unit of the values of a column.
 */
public enum ValueUnit {
    COUNT(""),
    SIZE(" B");

    private final String suffix;

    ValueUnit(String suffix) {
        this.suffix = suffix;
    }

    public String format(long value) {
        return String.format("%,d", value) + suffix;
    }
}
