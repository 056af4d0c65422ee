/*
 * Asks the user for a removal mode and then adds the host's element to the data source's removed
 * nodes.
 */
package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;
import com.zendeno.frontend.view.calltree.common.removal.RemoveModePanel;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNode;

import java.awt.event.ActionEvent;

/**
 * Removes the element's node from the call tree, in the mode that the user chooses.
 */
public class RemoveAction extends NodeAction {
    public RemoveAction(ViewToolbar toolbar) {
        super(toolbar, "Remove Node...", "Remove");
    }

    public void actionPerformed(ActionEvent e) {
        ViewElement element = getHost().getModel();
        if (element == null)
            return;
        RemoveModePanel dialog = new RemoveModePanel(getHost().getFrontend());
        // The RemovedNode keeps the node's id path together with the chosen mode, which
        // RemovedNodes.isRemoved later matches either by path or by method id.
        if (dialog.showDialog())
            getHost().getDataSource().getRemovedNodes().add(new RemovedNode(element.getNodeDescriptor(), element.getPath(), dialog.getSelectedMode()));
    }
}
