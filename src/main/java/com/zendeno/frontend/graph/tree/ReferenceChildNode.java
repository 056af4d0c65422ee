/*
 * Represents one heap object in a reference tree, with children created according to the model's
 * direction. An incoming model gives the object's tag from the heap model, if it has one, then a
 * node for each referring object. An outgoing model gives one child per field: reference fields
 * become object nodes and the other fields become value nodes. A node's label and sort key come
 * from its reference path, which holds the object that owns the slot, the kind of reference and
 * the slot index.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.ReferencePath;
import com.zendeno.core.data.ReferenceSortKey;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceChildBase;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceListNode;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.tree.MutableTreeNode;

/**
 * An object of a reference tree: one that the tree starts from, or one that holds or is held by the
 * object of its parent, through the reference of its path.
 */
public class ReferenceChildNode extends ReferenceChildBase implements ReferenceDisplayNode {
    /**
     * An object that the tree starts from; the list sets it with load.
     */
    public ReferenceChildNode(HeapObject object, ReferenceListNode list) {
        // A root has no owning object in its path, and its index is the list's child count at
        // construction, which createSortKey then uses to order the roots.
        super(object, new ReferencePath(null, ReferenceKind.OBJECT, list.getChildCount()), (ReferenceModel) list.getModel());
        setRoot(true);
    }

    /**
     * @param path the slot of the parent's object (outgoing) or of this object (incoming)
     */
    public ReferenceChildNode(HeapObject object, ReferencePath path, ReferenceModel model) {
        super(object, path, model);
    }

    private String getReferenceName(boolean declaringClass, boolean incoming) {
        ReferencePath path = getReferencePath();
        // Without an owning object, as for roots, the name is the reference kind. Otherwise the
        // owning object names the slot at the path's index, optionally with its declaring class
        // and seen from the incoming side.
        return path.getObject() == null ? path.getKind().toString() : path.getObject().getReferenceInfo(path.getIndex(), declaringClass, incoming).getName();
    }

    public JLabel getReferenceLabel(boolean showIds, boolean declaringClass) {
        return new JLabel(isRoot() ? "" : getReferenceName(declaringClass, getReferenceModel().isIncoming()));
    }

    @Override
    protected ReferenceSortKey createSortKey() {
        ReferencePath path = getReferencePath();
        // Array elements and roots carry their index in the key, while other references carry 0
        // and leave only the name to tell them apart.
        return new ReferenceSortKey(getReferenceName(false, false), path.getKind() == ReferenceKind.ARRAY_ELEMENT || isRoot() ? path.getIndex() : 0);
    }

    @Override
    public MethodInfo getSummary() {
        // Looks up the object's class by its id in the heap model's class index, and returns null
        // for a node without an object.
        return getObject() == null ? null : getReferenceModel().getHeapModel().getClassIndex().getIds().get(getObject().getObjectClass().getId());
    }

    public String getDataType() {
        return "object";
    }

    @Override
    protected List<MutableTreeNode> createChildren() {
        HeapObject object = getObject();
        HeapSnapshot snapshot = object.getSnapshot();
        List<MutableTreeNode> children = new ArrayList<>();
        ReferenceModel model = getReferenceModel();
        if (model.isIncoming()) {
            String root = model.getHeapModel().getObjectTag(object);
            if (root != null)
                children.add(new ReferenceInfoNode(root));
            // Row 0 holds the indexes of the referring objects, and row 1 holds, at the same
            // position, the slot in each referrer that holds this object.
            int[][] referrers = snapshot.getReferrers(object.getIndex());
            for (int k = 0; k < referrers[0].length; k++) {
                HeapObject referrer = snapshot.getObject(referrers[0][k]);
                // The path is built from the referrer's side, so the label names the referrer's
                // field or element that points here.
                children.add(new ReferenceChildNode(referrer, new ReferencePath(referrer, ReferenceKind.of(referrer.getKind()), referrers[1][k]), model));
            }
        } else {
            ReferenceKind kind = ReferenceKind.of(object.getKind());
            List<FieldInfo> fields = object.getFields();
            for (int slot = 0; slot < fields.size(); slot++) {
                FieldInfo field = fields.get(slot);
                // Each child keeps its field's slot number, which is the index that
                // getReferenceInfo resolves when the child is labeled.
                children.add(field.isReference() ? new ReferenceChildNode(field.getTarget(), new ReferencePath(object, kind, slot), model)
                        : new FieldValueNode(field, slot, field.getValue(), object, kind));
            }
        }
        return children;
    }
}
