/* Stands in for the IntelliJ Darcula table header cell border, on FlatLaf's. */
package com.intellij.ide.ui.laf.darcula;

import com.formdev.flatlaf.ui.FlatTableHeaderBorder;

public class DarculaTableHeaderBorder extends FlatTableHeaderBorder {
}
