package com.welneria.framework.gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Labels with a help mark after them.
 */
public class HelpLabels {
    /**
     * Adds the label with the constraints, and a help mark that shows the help (HTML) right after it.
     */
    public static void addWithHelp(JLabel label, String constraints, JPanel panel, String help) {
        JLabel mark = new JLabel("(?)");
        HelpUtils.attachHelp(mark, panel, help);
        // Label and mark share one cell, so the constraints place them as a pair.
        panel.add(ThemeUtils.combine(label, mark), constraints);
    }
}
