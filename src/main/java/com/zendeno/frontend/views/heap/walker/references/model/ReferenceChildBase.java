package com.zendeno.frontend.views.heap.walker.references.model;

import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.ReferencePath;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.frontend.graph.tree.ObjectReferenceNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.MutableTreeNode;

/**
 * An object node of a reference tree whose children, the references of its object in the tree's
 * direction, are loaded when it expands.
 */
public abstract class ReferenceChildBase extends ObjectReferenceNode {
    private final ReferenceModel model;

    protected ReferenceChildBase(HeapObject object, ReferencePath path, ReferenceModel model) {
        super(object, path, model.getHeapModel().getIdFormatter());
        this.model = model;
        addPlaceholderChild(object);
    }

    public ReferenceModel getReferenceModel() {
        return model;
    }

    /**
     * Sets the object of a node created without one.
     */
    public void load(HeapObject object) {
        setObject(object);
        addPlaceholderChild(object);
    }

    /**
     * Whether the object has references in the tree's direction, or is a GC root.
     */
    @Override
    protected boolean hasPlaceholder(HeapObject object) {
        HeapSnapshot snapshot = object.getSnapshot();
        return model.isIncoming() ? snapshot.getRootKind(object.getIndex()) != null || snapshot.getReferrers(object.getIndex())[0].length > 0
                : !object.getFields().isEmpty();
    }

    /**
     * The children in place of the placeholder: the information rows and field values first, then
     * the references in their order.
     */
    public void loadChildren() {
        if (!hasOnlyPlaceholder())
            return;
        removeAllChildren();
        List<MutableTreeNode> references = new ArrayList<>();
        for (MutableTreeNode child : createChildren()) {
            if (child instanceof ObjectReferenceNode)
                references.add(child);
            else
                add(child);
        }
        references.sort(null);
        for (MutableTreeNode child : references) {
            add(child);
            ObjectReferenceNode node = (ObjectReferenceNode) child;
            node.setCyclic(node.hasAncestorFor(node.getObject()));
        }
        model.nodeStructureChanged(this);
    }

    protected abstract List<MutableTreeNode> createChildren();
}
