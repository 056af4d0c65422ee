/*
 * Lets the user pick nodes from the current removal state and restores the ones picked through the
 * data source's RemovedNodes.
 */
package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.frontend.view.calltree.analysis.ViewToolbar;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNode;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodesDialog;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Restores the removed nodes that the user selects.
 */
public class RestoreAction extends NodeAction {
    public RestoreAction(ViewToolbar toolbar) {
        super(toolbar, "Restore Removed Nodes...", "Restore");
    }

    public void actionPerformed(ActionEvent e) {
        RemovedNodes removedNodes = getHost().getDataSource().getRemovedNodes();
        List<RemovedNode> restored = new RemovedNodesDialog(getHost().getFrontend(), false).select(removedNodes.getState().getNodes());
        // A null selection leaves the removed nodes unchanged; otherwise restore replaces the
        // state and notifies the listeners.
        if (restored != null)
            removedNodes.restore(restored);
    }
}
