package com.zendeno.frontend.view.calltree.common;

import com.welneria.framework.gui.LinkLabel;
import com.welneria.framework.gui.OwnerFrame;
import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.view.calltree.common.removal.RemovalState;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNode;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodesDialog;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * How many nodes are removed from a view's tree, with a link to the list of them.
 */
public class RemovedNodesPanel extends JPanel {
    private final JLabel countLabel = new JLabel();
    /**
     * Empty until setRemovalState gives the view's state.
     */
    private RemovalState removalState = new RemovalState();

    /**
     * @param readOnly whether the list only shows the nodes, else it restores the selected ones
     */
    public RemovedNodesPanel(RemovedNodes removedNodes, boolean readOnly) {
        super(new FlowLayout(FlowLayout.LEADING, 0, 0));
        add(countLabel);
        add(new LinkLabel("Show", e -> {
            // The dialog lists the state current when the link is clicked; the window ancestor
            // must be an OwnerFrame.
            RemovedNodesDialog dialog = new RemovedNodesDialog((OwnerFrame) SwingUtilities.getWindowAncestor(this), readOnly);
            List<RemovedNode> restored = dialog.select(removalState.getNodes());
            if (restored != null)
                removedNodes.restore(restored);
        }));
        // Sets the label to "none" at the start.
        setRemovalState(removalState, null);
    }

    /**
     * @param rootNode the root of the tree from which the nodes were removed
     */
    public void setRemovalState(RemovalState removalState, CallTree rootNode) {
        this.removalState = removalState;
        int count = removalState.getNodes().size();
        // 0 shows "none", 1 "1 node", 3 "3 nodes"; the trailing spaces keep the count apart from
        // the link.
        countLabel.setText((count == 0 ? "none" : count == 1 ? "1 node" : count + " nodes") + "  ");
    }
}
