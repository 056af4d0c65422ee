package com.zendeno.frontend.components.tables.units;

/**
 * The unit of a table's values.
 */
public enum ValueUnit {
    /** Times recorded in ns, shown in µs. */
    TIME,
    COUNT,
    /** Sizes in bytes. */
    SIZE;

    public String format(long value) {
        // TIME truncates toward zero: 1,999 ns shows as "1 µs". All units group thousands by the
        // default locale.
        return this == TIME ? String.format("%,d \u00b5s", value / 1000) : String.format(this == SIZE ? "%,d B" : "%,d", value);
    }
}
