package com.zendeno.frontend.views.heapwalker.panels.base;

import com.zendeno.frontend.ui.base.actions.ActionBase;
import com.zendeno.frontend.views.heapwalker.panels.HeapWalkerPanel;

/**
 * An action on the selection of a heap walker panel; the panel shows it in its menus.
 */
public class PanelAction extends ActionBase {
    public PanelAction(HeapWalkerPanel view) {
        // Registers itself, so constructing an action is enough for the panel to list it.
        view.getActions().add(this);
    }
}
