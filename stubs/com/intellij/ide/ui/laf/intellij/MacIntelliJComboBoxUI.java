/* Stands in for the IntelliJ macOS combo box UI, a DarculaComboBoxUI (on FlatLaf's). */
package com.intellij.ide.ui.laf.intellij;

import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI;

public class MacIntelliJComboBoxUI extends DarculaComboBoxUI {
}
