package com.welneria.framework.gui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The bold header line of a panel.
 */
public class HeaderLabel extends JLabel {
    public HeaderLabel() {
        // Derived from the label's own font, so its family and size follow the look and feel.
        setFont(getFont().deriveFont(Font.BOLD));
    }
}
