package com.zendeno.frontend.components.tables.units;

/**
 * The unit of a table's values.
 */
public enum ValueUnit {
    /** Times recorded in ns, shown in µs. */
    TIME;

    public String format(long value) {
        return String.format("%,d \u00b5s", value / 1000);
    }
}
