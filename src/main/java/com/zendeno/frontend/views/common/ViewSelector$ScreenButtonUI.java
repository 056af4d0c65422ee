/*
 * Look-and-feel delegate for the screen-mode toggle buttons. On install it casts the component to
 * r, clears its tooltip and gives it a margin-only border. While an unselected button is pressed,
 * its text is drawn in the list selection colour. It reports one fixed preferred size for every
 * button.
 */
package com.zendeno.frontend.views.common;

import com.welneria.framework.g.PlatformSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicToggleButtonUI;

class ViewSelector$ScreenButtonUI extends BasicToggleButtonUI {

    /**
     * Fixed size shared by every screen-mode button, 120 or 128 pixels wide depending on
     * PlatformSettings.isWindows(), always 35 high.
     */
    private static final Dimension PREFERRED_SIZE = new Dimension(PlatformSettings.isWindows() ? 120 : 128, 35);

    public void installUI(JComponent c) {
        super.installUI(c);
        // Installing this delegate on a component that is not an r throws ClassCastException.
        r button = (r) c;
        button.setToolTipText(null);
        button.setBorder(new BasicBorders.MarginBorder());
    }

    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
        final FontMetrics fm = g.getFontMetrics();
        final ButtonModel model = b.getModel();
        Color color = null;
        // Armed but not selected means an unselected button is being pressed, which gets the
        // highlight colour.
        if (model.isArmed() && !model.isSelected()) color = UIManager.getColor("List.selectionForeground");
        else color = b.getForeground();
        g.setColor(color);
        // The baseline is textRect.y plus the font ascent, and both coordinates move by the
        // pressed-text shift.
        g.drawString(text, textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
    }

    public Dimension getPreferredSize(JComponent c) {
        // Every button gets the same Dimension instance, so changing it would resize them all.
        return PREFERRED_SIZE;
    }

}
