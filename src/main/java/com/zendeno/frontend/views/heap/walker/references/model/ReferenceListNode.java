package com.zendeno.frontend.views.heap.walker.references.model;

import com.welneria.framework.gui.tree.BaseTreeNode;
import com.zendeno.core.data.HeapObject;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * A node that lists objects, each in a child node that it creates.
 */
public abstract class ReferenceListNode extends BaseTreeNode {
    private final DefaultTreeModel model;
    private final boolean sorted;

    /**
     * @param sorted whether the children are sorted by their references, else kept in order
     */
    protected ReferenceListNode(DefaultTreeModel model, boolean sorted) {
        this.model = model;
        this.sorted = sorted;
    }

    public DefaultTreeModel getModel() {
        return model;
    }

    protected abstract ReferenceChildBase createChildNode();

    public void setObjects(List<HeapObject> objects) {
        removeAllChildren();
        for (HeapObject object : objects) {
            ReferenceChildBase child = createChildNode();
            // Each child is created empty, added, and then loaded; load adds its placeholder.
            add(child);
            child.load(object);
        }
        if (sorted)
            children.sort(null);
        model.nodeStructureChanged(this);
    }
}
