package com.zendeno.frontend.ui.base.actions;

import com.welneria.framework.gui.IconMenuItemSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action of a view's tool bar ("largeIcon") and menus; the view that shows it sets what it does.
 */
public class ActionBase extends IconMenuItemSupport {
    /**
     * Null until a view sets it, and until then actionPerformed does nothing.
     */
    private ActionListener handler;

    public void setHandler(ActionListener handler) {
        this.handler = handler;
    }

    public void actionPerformed(ActionEvent e) {
        if (handler != null)
            handler.actionPerformed(e);
    }

    /**
     * Whether the tool bar shows the action as a toggle button.
     */
    public boolean isToggleable() {
        // Subclasses return true to be shown as a toggle button.
        return false;
    }
}
