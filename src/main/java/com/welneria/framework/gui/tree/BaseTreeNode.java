package com.welneria.framework.gui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the framework's trees.
 */
public class BaseTreeNode extends DefaultMutableTreeNode {
    /**
     * Whether the node can have children, also before they are loaded.
     */
    public boolean canExpand() {
        // Here only children already added count; a node without any answers false.
        return getChildCount() > 0;
    }
}
