package com.welneria.framework.gui;

import java.awt.Component;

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
        component.setToolTipText("<html>" + help + "</html>");
        component.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                JOptionPane.showMessageDialog(owner, "<html><body style='width: 350px'>" + help + "</body></html>");
            }
        });
    }
}
