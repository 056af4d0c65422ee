package com.welneria.framework.gui;

import java.awt.Insets;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Shows warning messages, one a line, each with the warning icon.
 */
public class WarningPanel extends JPanel {
    public WarningPanel(String message) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Called from the constructor, before a subclass's own fields are set.
        setBorder(new EmptyBorder(getPanelInsets()));
        // Only addMessages hides the panel, so the constructor leaves it visible even for an empty
        // message.
        showMessages(List.of(message));
    }

    protected Insets getPanelInsets() {
        return new Insets(5, 5, 5, 5);
    }

    /**
     * Shows the messages in place of those shown before; the panel is visible while there are any.
     */
    public void addMessages(List<String> messages) {
        showMessages(messages);
        // An empty list hides the panel.
        setVisible(!messages.isEmpty());
    }

    private void showMessages(List<String> messages) {
        // Replaces what was shown before rather than adding to it.
        removeAll();
        for (String message : messages)
            add(new JLabel(message, UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEADING));
        // Needed after removing and adding children, so the layout sees the new labels.
        revalidate();
    }
}
