package com.zendeno.frontend.graph.tree;

import javax.swing.JLabel;

/**
 * A node that shows the reference through which the tree reaches its object.
 */
public interface ReferenceDisplayNode {
    /**
     * @param showIds        whether the tree shows object ids
     * @param declaringClass whether fields name their declaring class
     */
    JLabel getReferenceLabel(boolean showIds, boolean declaringClass);
}
