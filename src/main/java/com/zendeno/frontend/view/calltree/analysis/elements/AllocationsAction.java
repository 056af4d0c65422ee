package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTabbedPane;

/**
 * Shows the window's memory views, where the recorded allocations are.
 */
public class AllocationsAction extends NodeAction {
    public AllocationsAction(ViewToolbar toolbar) {
        super(toolbar, "Show Allocations", "Allocations");
    }

    public Action getMenuAction() {
        return this;
    }

    public void actionPerformed(ActionEvent e) {
        JTabbedPane groups = (JTabbedPane) getHost().getFrontend().getContentPane().getComponent(0);
        groups.setSelectedIndex(groups.indexOfTab("Memory"));
    }
}
