package com.welneria.framework.gui;

import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Font;

/**
 * Styled text as JIDE's StyledLabelBuilder reads it, "plain {styled:f:(128,128,128)} {bold:b}",
 * turned into plain text or into HTML for plain labels.
 */
public class StyledLabelUtil {
    public static void setStyledText(StyledLabel label, String text) {
        StyledLabelBuilder.setStyledText(label, text);
    }

    /**
     * Escapes the characters that styled text reads as markup.
     */
    public static String escape(String text) {
        // Puts a backslash before each backslash, brace and colon: a:{b} becomes a\:\{b\}.
        return text.replaceAll("([\\\\{}:])", "\\\\$1");
    }

    public static String toPlainText(String styledText) {
        return parse(styledText).getText();
    }

    /**
     * The styled text as HTML with the colors and bold parts.
     */
    public static String toStyledText(String styledText) {
        StyledLabel label = parse(styledText);
        String text = label.getText();
        StringBuilder html = new StringBuilder("<html>");
        int pos = 0;
        for (StyleRange range : label.getStyleRanges()) {
            // Ranges are taken in the order given; the text before each range is written without
            // style.
            html.append(escapeHtml(text.substring(pos, range.getStart())));
            Color color = range.getFontColor();
            boolean bold = (range.getFontStyle() & Font.BOLD) != 0;
            // Masking drops the alpha byte, so gray 128 gives #808080.
            html.append(color != null ? String.format("<font color=#%06x>", color.getRGB() & 0xffffff) : "").append(bold ? "<b>" : "");
            // From here on, pos marks the end of the range just written.
            pos = range.getStart() + range.getLength();
            html.append(escapeHtml(text.substring(range.getStart(), pos)));
            html.append(bold ? "</b>" : "").append(color != null ? "</font>" : "");
        }
        // The text after the last range, or all of it when there are no ranges.
        return html.append(escapeHtml(text.substring(pos))).append("</html>").toString();
    }

    private static StyledLabel parse(String styledText) {
        StyledLabel label = new StyledLabel();
        StyledLabelBuilder.setStyledText(label, styledText);
        return label;
    }

    private static String escapeHtml(String text) {
        // & is replaced first, so the entities added after it are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
