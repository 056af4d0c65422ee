/* Stands in for the IntelliJ Darcula table header UI, on FlatLaf's. */
package com.intellij.ide.ui.laf.darcula;

import com.formdev.flatlaf.ui.FlatTableHeaderUI;

import java.awt.Graphics;

import javax.swing.JComponent;

public class DarculaTableHeaderUI extends FlatTableHeaderUI {
    protected void paintBackground(Graphics g, JComponent c) {
        g.setColor(c.getBackground());
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
}
