package com.zendeno.frontend.views.heap.walker.references;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The child of a node whose children are loaded when it expands.
 */
public class PlaceholderNode extends DefaultMutableTreeNode {
    /**
     * The text of the only child row that shows until the node's real children replace it.
     */
    public PlaceholderNode() {
        super("Loading ...");
    }
}
