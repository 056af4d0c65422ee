/*
 * Paints the icon into an ARGB image of the icon's own size, then runs that image through Swing's
 * GrayFilter to get a gray icon.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Makes the grayed form of an icon for disabled components.
 */
public class DisabledIconFactory {
    /** brighter: the gray is lightened. */
    public static Icon create(Icon icon, Component component, boolean brighter) {
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The component is handed on to paintIcon, for icons that paint according to the component
        // they sit on.
        icon.paintIcon(component, g, 0, 0);
        g.dispose();
        // GrayFilter's 50 is the percentage of gray mixed into each pixel.
        return new ImageIcon(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new GrayFilter(brighter, 50))));
    }
}
