package com.welneria.framework.gui;

import javax.swing.JLabel;

/**
 * A small mark whose tool tip explains the panel beside it.
 */
public class InfoHint extends JLabel {
    public InfoHint(String infoText) {
        super("(?)");
        setInfoText(infoText);
    }

    public void setInfoText(String infoText) {
        // Empty text removes the tool tip; null text throws here.
        setToolTipText(infoText.isEmpty() ? null : infoText);
    }
}
