/*
 * Writes a table number as a grouped integer or, for sizes in SCALED form, as a short value in
 * binary units.
 */
package com.zendeno.frontend.common.table;

import com.zendeno.frontend.common.table.units.ValueKind;

import java.text.NumberFormat;

/**
 * Formats the numbers of tables.
 */
public class ValueFormatter {
    public enum SizeFormat {
        /** 12,345 bytes */
        BYTES,
        /** 12 kB, 1.5 MB */
        SCALED
    }

    public static void append(StringBuilder builder, long value, ValueKind kind, SizeFormat format) {
        // Counts, sizes in BYTES form and sizes under 1024 take the integer branch, giving 12,345
        // or 12,345 bytes.
        if (kind == ValueKind.SIZE && format == SizeFormat.SCALED && Math.abs(value) >= 1024) {
            String[] units = {"kB", "MB", "GB", "TB"};
            double scaled = value / 1024.;
            int unit = 0;
            for (; Math.abs(scaled) >= 1024 && unit < units.length - 1; unit++)
                scaled /= 1024;
            // One decimal below 10 and none above: 1,536 gives 1.5 kB and 20,480 gives 20 kB;
            // values past TB stay in TB.
            builder.append(String.format(scaled < 10 ? "%.1f %s" : "%.0f %s", scaled, units[unit]));
        } else {
            builder.append(NumberFormat.getIntegerInstance().format(value)).append(kind == ValueKind.SIZE ? " bytes" : "");
        }
    }
}
