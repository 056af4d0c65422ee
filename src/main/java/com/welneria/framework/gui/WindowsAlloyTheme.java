package com.welneria.framework.gui;

import java.awt.SystemColor;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The colors of the Alloy look and feel on Windows: the desktop's control and selection colors.
 */
public class WindowsAlloyTheme extends DefaultMetalTheme {
    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    protected ColorUIResource getSecondary3() {
        // Metal paints control backgrounds in secondary3, so this gives them the desktop's control
        // color.
        return new ColorUIResource(SystemColor.control);
    }

    @Override
    protected ColorUIResource getPrimary2() {
        // Metal's primary2 becomes the desktop's text highlight color.
        return new ColorUIResource(SystemColor.textHighlight);
    }
}
