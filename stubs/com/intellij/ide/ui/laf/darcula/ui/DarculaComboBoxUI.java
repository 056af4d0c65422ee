/* Stands in for the IntelliJ Darcula combo box UI, on FlatLaf's. */
package com.intellij.ide.ui.laf.darcula.ui;

import com.formdev.flatlaf.ui.FlatComboBoxUI;

public class DarculaComboBoxUI extends FlatComboBoxUI {
}
