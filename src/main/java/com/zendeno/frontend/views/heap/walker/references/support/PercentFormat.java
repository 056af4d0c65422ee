package com.zendeno.frontend.views.heap.walker.references.support;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The format of percentages in the reference views.
 */
public class PercentFormat {
    /**
     * The format shows up to two decimals with no trailing zeros, so 12.5 shows as "12.5" and 3.0
     * as "3".
     */
    public static final NumberFormat FORMAT = new DecimalFormat("0.##");
}
