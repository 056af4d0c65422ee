package com.welneria.framework.gui;

import javax.swing.JFrame;

/**
 * A top-level window that owns the dialogs opened from it.
 */
public class OwnerFrame extends JFrame {
    public OwnerFrame(String title) {
        super(title);
    }
}
