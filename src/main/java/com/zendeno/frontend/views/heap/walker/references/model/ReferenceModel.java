/*
 * A tree model of incoming or outgoing references, fixed at construction, with a ReferenceRootNode
 * as root. As the tree's will-expand listener it has each ReferenceChildBase load its children
 * before the node opens. Switching ids and refreshNodes report every loaded node as changed, so
 * that the tree measures and paints it again.
 */
package com.zendeno.frontend.views.heap.walker.references.model;

import com.zendeno.core.data.HeapObject;
import com.zendeno.frontend.graph.tree.Expandable;
import com.zendeno.frontend.graph.tree.ReferenceRootNode;
import com.zendeno.frontend.views.heapwalker.HeapModel;

import java.util.Enumeration;
import java.util.List;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A tree of the incoming or the outgoing references of objects, loaded as nodes expand. It shows
 * object ids (isShowingIds) while they are switched on.
 */
public class ReferenceModel extends DefaultTreeModel implements Expandable, TreeWillExpandListener {
    private final HeapModel heapModel;
    private final boolean incoming;
    private boolean showIds = true;

    public ReferenceModel(HeapModel heapModel, boolean incoming) {
        // The root needs this model, so it is set only after the fields it may read are assigned.
        super(null);
        this.heapModel = heapModel;
        this.incoming = incoming;
        setRoot(new ReferenceRootNode(this));
    }

    public HeapModel getHeapModel() {
        return heapModel;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void showObjects(List<HeapObject> objects) {
        ((ReferenceRootNode) getRoot()).setObjects(objects);
    }

    public boolean isShowingIds() {
        return showIds;
    }

    public void setShowIds(boolean showIds) {
        this.showIds = showIds;
        refreshNodes();
    }

    /**
     * Draws the loaded nodes again, in new sizes.
     */
    public void refreshNodes() {
        // A depth-first walk reaches every node currently in the tree, but loads no new ones.
        for (Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode) getRoot()).depthFirstEnumeration(); nodes.hasMoreElements(); )
            nodeChanged(nodes.nextElement());
    }

    public void treeWillExpand(TreeExpansionEvent event) {
        Object node = event.getPath().getLastPathComponent();
        // Other nodes expand with the children they already have; loadChildren returns at once if
        // the node's children are already loaded.
        if (node instanceof ReferenceChildBase)
            ((ReferenceChildBase) node).loadChildren();
    }

    /**
     * Collapsing keeps the loaded children, so expanding again does not reload them.
     */
    public void treeWillCollapse(TreeExpansionEvent event) {
    }
}
