package com.welneria.framework.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text wraps at word ends to the width it is given.
 */
public class MultiLineLabel extends JTextArea {
    public MultiLineLabel(String text) {
        super(text);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        // Text areas have a font of their own, so Label.font is taken to match plain labels.
        setFont(UIManager.getFont("Label.font"));
        // No border, so the text lines up with labels beside it.
        setBorder(null);
    }
}
