package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

import java.util.List;

/**
 * A node of a call tree view that an analysis is made for.
 */
public class ViewElement {
    private final CallTreeNode node;
    private final ViewElement parentElement;

    /**
     * @param parentElement the element of the analysis in which this one was chosen, else null
     */
    public ViewElement(CallTreeNode node, ViewElement parentElement) {
        this.node = node;
        this.parentElement = parentElement;
    }

    public ViewElement getParentElement() {
        return parentElement;
    }

    public CallTreeNode getNodeDescriptor() {
        return node;
    }

    /**
     * What the values of the node are.
     */
    public String getValueName(boolean capitalized) {
        // Subclasses with other values override this; the text is also used by SummationMode
        // labels.
        return capitalized ? "Time" : "time";
    }

    public CallTree getRootNode() {
        // Walks up until a tree has no parent; that top tree is the root.
        CallTree tree = node.getCallTree();
        while (tree.getParent() != null)
            tree = tree.getParent();
        return tree;
    }

    public CallTree getTotals() {
        // The node's own CallTree holds its time and invocation count.
        return node.getCallTree();
    }

    /**
     * When the node's data was taken, null where the snapshot's time applies.
     */
    public String getTimeLabel() {
        return null;
    }

    public List<IdLineNumberPair> getPath() {
        // The path leaves out the root, the same form that RemovedNodes builds when it matches
        // sub-tree removals.
        return node.getIdPath();
    }
}
