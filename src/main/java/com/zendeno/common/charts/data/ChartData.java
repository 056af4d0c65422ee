/*
 * Keeps a chart's values and works out their maximum and sum once, in the constructor, so the
 * getters only return stored numbers.
 */
package com.zendeno.common.charts.data;

/**
 * The values that a chart shows, with their maximum and total.
 */
public class ChartData {
    private final long[] values;
    private final long maximum;
    private final long total;

    public ChartData(long[] values) {
        this.values = values;
        // Starting at 0, the maximum of an empty or all-negative array is 0; for example, {-3, -1}
        // gives maximum 0 and total -4.
        long max = 0;
        long sum = 0;
        for (long value : values) {
            max = Math.max(max, value);
            sum += value;
        }
        maximum = max;
        total = sum;
    }

    public long[] getValues() {
        return values;
    }

    public long getMaximum() {
        return maximum;
    }

    public long getTotal() {
        return total;
    }
}
