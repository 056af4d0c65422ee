/* Stands in for the IntelliJ Darcula popup menu border, on FlatLaf's. */
package com.intellij.ide.ui.laf.darcula.ui;

import com.formdev.flatlaf.ui.FlatPopupMenuBorder;

public class DarculaPopupMenuBorder extends FlatPopupMenuBorder {
}
