package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Help texts (HTML) for components.
 */
public class HelpUtils {
    /**
     * The component shows the help as its tool tip; a click on it shows the help in a dialog over
     * the owner.
     */
    public static void attachHelp(JComponent component, Component owner, String help) {
        // help goes in without escaping, so it must already be valid HTML text.
        component.setToolTipText("<html>" + help + "</html>");
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The body width makes long help wrap at 350 pixels instead of running on as one
                // wide line.
                JOptionPane.showMessageDialog(owner, "<html><body style='width: 350px'>" + help + "</body></html>");
            }
        });
    }
}
