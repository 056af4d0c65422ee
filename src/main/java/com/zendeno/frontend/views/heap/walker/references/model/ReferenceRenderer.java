package com.zendeno.frontend.views.heap.walker.references.model;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the information rows of reference trees, such as the GC root that holds an object.
 */
public class ReferenceRenderer extends DefaultTreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // Every row this renderer draws gets the GC root icon, whatever the node.
        setIcon(ReferenceIcons.rootIcon);
        return this;
    }
}
