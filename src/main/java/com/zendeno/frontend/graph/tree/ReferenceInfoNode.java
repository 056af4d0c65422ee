package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.tree.BaseTreeNode;

/**
 * An information row of a reference tree, such as the GC root that holds the parent's object.
 */
public class ReferenceInfoNode extends BaseTreeNode {
    public ReferenceInfoNode(String text) {
        // The row's text is held as the node's user object.
        super.setUserObject(text);
    }
}
