/*
 * Paints radio button menu items with a fixed check icon and a highlighted check area. For items
 * with no icon or a CustomIcon, paintMenuItem swaps in the loaded check icon when the item is
 * selected, either on an IconMenuItem itself or through the icon passed to the base painter.
 * Afterwards it clears the icon on an IconMenuItem. paintBackground fills the check area of
 * selected items with selectionColor.
 */
package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.CustomIcon;
import com.welneria.framework.gui.ThemeUtils;
import com.welneria.framework.gui.IconMenuItemSupport;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

public class IntelliJRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI {

    private static final Icon checkIcon = IconLoader.loadIcon("checked_16.png");

    /**
     * Public and static, so it is shared outside this UI; it takes the look and feel's list
     * selection color when ThemeUtils.usesLafColors() is true, and a fixed RGB value otherwise.
     */
    public static final Color selectionColor = ThemeUtils.usesLafColors() ? UIManager.getColor("List.selectionBackground") : new Color(204, 228, 247);

    private boolean usingCheckIcon;

    @SuppressWarnings({"UnusedDeclaration", "UnusedParameters"})
    public static ComponentUI createUI(JComponent c) {
        return new IntelliJRadioButtonMenuItemUI();
    }

    /**
     * Draws a rectangle behind the check area of a selected item.
     */
    @Override
    protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) {
        super.paintBackground(g, menuItem, bgColor);

        if (menuItem.isSelected()) {
            Color oldColor = g.getColor();
            g.setColor(selectionColor);
            int menuHeight = menuItem.getHeight();
            // Example: a left inset of 2 and a height of 22 give a rectangle at x 4, y 1, 20 wide
            // and 20 tall.
            g.fillRect(getBorderLeftInset(menuItem) + 2, 1, 20, menuHeight - 2);
            g.setColor(oldColor);
        }
    }

    private int getBorderLeftInset(JMenuItem menuItem) {
        Border border = menuItem.getBorder();
        // A menu item without a border is treated as having a left inset of 2.
        if (border != null) {
            return border.getBorderInsets(menuItem).left;
        }
        else
            return 2;
    }

    private boolean hasDefaultIcon() {
        return menuItem.getIcon() == null || menuItem.getIcon() instanceof CustomIcon;
    }

    @Override
    protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap) {
        // Recomputed on every paint, since the item's icon can change between paints.
        usingCheckIcon = hasDefaultIcon();
        if (usingCheckIcon) {
            if (menuItem.isSelected()) {
                if (menuItem instanceof IconMenuItemSupport.IconMenuItem) {
                    ((IconMenuItemSupport.IconMenuItem) menuItem).setCheckIcon(IntelliJRadioButtonMenuItemUI.checkIcon);
                }
                else {
                    checkIcon = IntelliJRadioButtonMenuItemUI.checkIcon;
                }
            }
        }

        super.paintMenuItem(g, c, checkIcon, arrowIcon, background, foreground, defaultTextIconGap);

        if (usingCheckIcon) {
            // Reset after painting so that the check icon set above does not stay on the item;
            // this runs for every item with a default icon, whether selected or not.
            if (menuItem instanceof IconMenuItemSupport.IconMenuItem) {
                ((IconMenuItemSupport.IconMenuItem) menuItem).setCheckIcon(null);
            }
        }
    }
}
