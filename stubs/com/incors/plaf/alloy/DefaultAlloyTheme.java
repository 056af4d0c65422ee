/* Stands in for the Alloy default theme (commercial), a Metal theme that may take its colors from another. */
package com.incors.plaf.alloy;

import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalTheme;

public class DefaultAlloyTheme extends DefaultMetalTheme {
    private final MetalTheme colorTheme;

    /** colorTheme may be null for the default colors. */
    public DefaultAlloyTheme(MetalTheme colorTheme) {
        this.colorTheme = colorTheme;
    }

    MetalTheme getColorTheme() {
        return colorTheme;
    }
}
