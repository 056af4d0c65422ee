/* Stands in for the IntelliJ platform's JBInsets. */
package com.intellij.util.ui;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.InsetsUIResource;

public class JBInsets extends Insets {
    /**
     * Keeps the values as given; IntelliJ's JBInsets scales them.
     */
    public JBInsets(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    public InsetsUIResource asUIResource() {
        return new InsetsUIResource(top, left, bottom, right);
    }

    public static void removeFrom(Rectangle rectangle, Insets insets) {
        rectangle.x += insets.left;
        rectangle.y += insets.top;
        rectangle.width -= insets.left + insets.right;
        rectangle.height -= insets.top + insets.bottom;
    }
}
