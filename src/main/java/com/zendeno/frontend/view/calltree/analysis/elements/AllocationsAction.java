/*
 * Shows a dialog listing, class by class, the number and size of the allocations recorded under
 * the node of the toolbar's host, with one line for each class.
 */
package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Shows the allocations recorded in the calls of the host's node by class: number and size.
 */
public class AllocationsAction extends NodeAction {
    public AllocationsAction(ViewToolbar toolbar) {
        super(toolbar, "Show Allocations", "Allocations");
    }

    public Action getMenuAction() {
        return this;
    }

    public void actionPerformed(ActionEvent e) {
        // Only call tree elements can report allocations; for any other model the action does
        // nothing.
        if (!(getHost().getModel() instanceof CallTreeElement))
            return;
        CallTreeElement element = (CallTreeElement) getHost().getModel();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, long[]> entry : element.getAllocations(getHost().getFrontend()).entrySet()) {
            // An entry of {1, 24} gives "…: 1 allocation, 24 bytes", while a count of 2 uses
            // "allocations".
            text.append(TotalHeapUsage.javaClassName(entry.getKey())).append(": ").append(entry.getValue()[0])
                .append(entry.getValue()[0] == 1 ? " allocation, " : " allocations, ").append(entry.getValue()[1]).append(" bytes\n");
        }
        // An empty map leaves the text empty, so the placeholder message is shown; trim drops the
        // trailing newline.
        JOptionPane.showMessageDialog(getHost().getFrontend(), text.length() == 0 ? "No allocations were recorded in its calls." : text.toString().trim(),
            "Allocations of " + element.getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }
}
