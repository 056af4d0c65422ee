/* Stands in for the IntelliJ Windows combo box UI, a DarculaComboBoxUI (on FlatLaf's). */
package com.intellij.ide.ui.laf.intellij;

import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI;

public class WinIntelliJComboBoxUI extends DarculaComboBoxUI {
}
