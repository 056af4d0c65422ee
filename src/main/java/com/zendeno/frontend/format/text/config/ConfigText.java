/*
 * Writes the sampling rate of call stack options as an English phrase.
 */
package com.zendeno.frontend.format.text.config;

import com.zendeno.core.model.CallStackOptions;

/**
 * Recording options in words.
 */
public class ConfigText {
    /** "every allocation", "every 10th allocation"; capitalized: "Every ..." */
    public static void appendTo(StringBuilder builder, CallStackOptions options, boolean capitalized) {
        int rate = options.getRate();
        builder.append(capitalized ? "Every " : "every ");
        // A rate of 1 or less gives just "every allocation". For 12, 12 % 100 / 10 is 1, so it
        // takes "th" and gives "12th". For 22, that test fails and 22 % 10 is 2, which gives
        // "22nd".
        if (rate > 1)
            builder.append(rate).append(rate % 100 / 10 == 1 ? "th" : new String[] {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"}[rate % 10]).append(' ');
        builder.append("allocation");
    }
}
