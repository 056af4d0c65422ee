package com.zendeno.frontend.view.calltree.analysis.elements;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTree;

import com.zendeno.frontend.view.calltree.common.CallTreeNode;

/**
 * Wraps the node selected in a tree as an element of the source, for the action that opens its
 * backtraces.
 */
public class ElementWrapper {
    private final Action action;

    /**
     * @param parentElement the element of the view that shows the tree, null for the call tree
     */
    public ElementWrapper(JTree tree, DataSource source, ViewElement parentElement) {
        // The action reads the tree's selection when it fires, not when it is made.
        action = new AbstractAction("Show Backtraces") {
            public void actionPerformed(ActionEvent e) {
                Object node = tree.getLastSelectedPathComponent();
                // Without a selection, or with a node that is no CallTreeNode, nothing happens;
                // createElement may also give null.
                CallTreeElement element = node instanceof CallTreeNode ? source.createElement((CallTreeNode) node, parentElement) : null;
                if (element != null)
                    source.showBacktraces(element);
            }
        };
    }

    public Action getAction() {
        return action;
    }
}
