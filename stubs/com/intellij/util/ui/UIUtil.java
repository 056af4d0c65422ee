/* Stands in for the IntelliJ platform's UIUtil, on the JDK and FlatLaf. */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class UIUtil {
    public static String getSystemLookAndFeelClassName() {
        return UIManager.getSystemLookAndFeelClassName();
    }

    /** FlatLaf reads the system font itself when it is installed, so there is nothing to gather here. */
    public static void initSystemFontData() {
    }

    public static Color getListSelectionBackground(boolean focused) {
        return UIManager.getColor(focused ? "List.selectionBackground" : "List.selectionInactiveBackground");
    }
}
