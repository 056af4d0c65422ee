/*
 * Wraps a read-only text field with no border or background in a panel, so its text looks like a
 * label yet can be selected.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A text that can be selected and copied but not edited.
 */
public class TextDisplay extends JPanel {
    private final JTextField text = new JTextField();

    public TextDisplay() {
        super(new BorderLayout());
        text.setEditable(false);
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder());
        add(text);
    }

    /**
     * Callers set and read the text here.
     */
    public JTextComponent getTextComponent() {
        return text;
    }
}
