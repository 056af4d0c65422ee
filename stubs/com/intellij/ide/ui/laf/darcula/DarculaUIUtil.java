/* Stands in for the IntelliJ Darcula UI utilities: the outline color, from FlatLaf's border colors. */
package com.intellij.ide.ui.laf.darcula;

import java.awt.Color;

import javax.swing.UIManager;

public class DarculaUIUtil {
    public static Color getOutlineColor(boolean enabled, boolean focused) {
        return UIManager.getColor(!enabled ? "Component.disabledBorderColor"
                : focused ? "Component.focusedBorderColor" : "Component.borderColor");
    }
}
