package com.zendeno.frontend.views.common;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * A button of a ViewSelector; in screen mode a ViewSelector$ScreenButtonUI paints it.
 */
class r extends JToggleButton {
    private final ViewSelector selector;

    r(Action action, ViewSelector selector) {
        super(action);
        this.selector = selector;
        updateUI();
    }

    @Override
    public void updateUI() {
        if (selector != null && selector.isScreenMode())
            setUI(new ViewSelector$ScreenButtonUI());
        else
            super.updateUI();
    }
}
