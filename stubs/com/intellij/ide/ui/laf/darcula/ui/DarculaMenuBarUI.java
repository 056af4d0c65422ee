/* Stands in for the IntelliJ Darcula menu bar UI; FlatLaf's createUI, inherited, makes the UI. */
package com.intellij.ide.ui.laf.darcula.ui;

import com.formdev.flatlaf.ui.FlatMenuBarUI;

public class DarculaMenuBarUI extends FlatMenuBarUI {
}
