/*
 * Contract for building view elements. An implementation takes the removed-node data sources,
 * creates an element from a Swing tree node, a path of id/line number pairs and a node generator,
 * and exposes its element wrapper.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ElementWrapper;
import com.zendeno.frontend.view.calltree.analysis.elements.NodeGenerator;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public interface ViewBuilder
{
    void setRemovedNodes(List<DataSource> removedNodes);

    ViewElement createNode(DefaultMutableTreeNode callTree, List<IdLineNumberPair> nodes,
                                        NodeGenerator generator);

    ElementWrapper getWrapper();
}
