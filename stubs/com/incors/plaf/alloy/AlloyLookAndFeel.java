/* Stands in for the Alloy look and feel (commercial), on Metal. */
package com.incors.plaf.alloy;

import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class AlloyLookAndFeel extends MetalLookAndFeel {
    /** Installs the theme; with updateWindows the open windows take it at once. */
    public void setTheme(DefaultAlloyTheme theme, boolean updateWindows) {
        setCurrentTheme(theme.getColorTheme() != null ? theme.getColorTheme() : theme);
        if (updateWindows) {
            for (Window window : Window.getWindows()) {
                SwingUtilities.updateComponentTreeUI(window);
            }
        }
    }
}
