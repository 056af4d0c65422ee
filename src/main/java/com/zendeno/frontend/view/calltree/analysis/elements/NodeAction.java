package com.zendeno.frontend.view.calltree.analysis.elements;

import com.welneria.framework.gui.IconMenuItemSupport;
import com.zendeno.frontend.view.calltree.analysis.ViewHost;
import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;

import javax.swing.JButton;

/**
 * An action of a ViewToolbar on the element that its host shows.
 */
public abstract class NodeAction extends IconMenuItemSupport {
    private final ViewToolbar toolbar;

    protected NodeAction(ViewToolbar toolbar, String name, String toolbarText) {
        this.toolbar = toolbar;
        putValue(NAME, name);
        // createButton reads this key, so it must be set for every action.
        putValue("toolbarText", toolbarText);
    }

    protected ViewHost getHost() {
        return toolbar.getHost();
    }

    /**
     * @param showName whether the button shows the action's name, else its short tool bar text
     */
    public JButton createButton(boolean showName) {
        // JButton takes its text from NAME; a tool bar button replaces it with the short text.
        JButton button = new JButton(this);
        if (!showName)
            button.setText((String) getValue("toolbarText"));
        return button;
    }

    /**
     * The default button shows the full name.
     */
    public JButton createButton() {
        return createButton(true);
    }
}
