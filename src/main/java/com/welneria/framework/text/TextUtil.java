package com.welneria.framework.text;

/**
 * Wraps plain text at word boundaries for fixed-width output.
 */
public class TextUtil {

    /**
     * Breaks the text into lines of at most width characters, at spaces where possible; a word
     * longer than width stands on a line of its own.
     */
    public static String wrap(String text, int width) {
        return wrapIndented(text, width, "");
    }

    /**
     * Like wrap, with every line prefixed by indent.
     */
    public static String wrapIndented(String text, int width, String indent) {
        StringBuilder result = new StringBuilder();
        StringBuilder line = new StringBuilder();
        // Whitespace runs, line breaks too, separate words; blank text gives only the indent.
        for (String word : text.trim().split("\\s+")) {
            // The indent is not counted. Width 10, "aaaa bbbb cc": 9 + 1 + 2 = 12 > 10, so cc
            // starts a line.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                result.append(indent).append(line).append('\n');
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        return result.append(indent).append(line).toString();
    }
}
