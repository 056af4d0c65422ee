/*
 * Stands in for the IntelliJ Windows text field border: room for a one pixel frame inside a one pixel
 * gap, plus the text field's margin (FlatLaf's margin border); subclasses paint the frame.
 */
package com.intellij.ide.ui.laf.intellij;

import com.formdev.flatlaf.ui.FlatMarginBorder;

import java.awt.Insets;

public class WinIntelliJTextBorder extends FlatMarginBorder {
    public WinIntelliJTextBorder() {
        super(new Insets(2, 2, 2, 2));
    }
}
