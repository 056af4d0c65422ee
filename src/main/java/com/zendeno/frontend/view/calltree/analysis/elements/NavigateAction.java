/*
 * Asks the host's data source to show the host's element in the call tree.
 */
package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;

import java.awt.event.ActionEvent;

/**
 * Shows the element's node in the call tree.
 */
public class NavigateAction extends NodeAction {
    public NavigateAction(ViewToolbar toolbar) {
        super(toolbar, "Show in Call Tree", "Call tree");
    }

    public void actionPerformed(ActionEvent e) {
        // Without an element there is nothing to navigate to.
        if (getHost().getModel() != null)
            getHost().getDataSource().navigate(getHost().getModel());
    }
}
