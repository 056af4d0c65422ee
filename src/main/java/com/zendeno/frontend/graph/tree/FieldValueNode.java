/*
 * Leaf tree node for one field of a heap object, holding the field, its value, the owning object
 * and a depth. describeFields uses a ReferencePath built from object, kind and depth to export the
 * reference type, name and value into a string map. canExpand is always false and the data type is
 * "primitiveData".
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.tree.BaseTreeNode;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.data.ReferencePath;
import com.zendeno.frontend.ui.base.views.MapExportable;

import java.util.Map;

public class FieldValueNode extends BaseTreeNode implements MapExportable {
    private FieldInfo field;
    private Object value;
    private HeapObject object;
    private int depth;
    private ReferencePath referencePath;

    public FieldValueNode(FieldInfo field, int depth, Object value, HeapObject object, ReferenceKind kind) {
        this.field = field;
        this.value = value;
        this.object = object;
        this.depth = depth;
        // Built once here; describeFields reads the kind and the index back from it.
        referencePath = new ReferencePath(object, kind, depth);
    }

    public FieldInfo getField() {
        return field;
    }

    public int getDepth() {
        return depth;
    }

    public Object getValue() {
        return value;
    }

    public HeapObject getObject() {
        return object;
    }

    @Override
    public void describeFields(Map<String, String> fields) {
        ReferenceKind kind = referencePath.getKind();
        String type = kind.toString();
        fields.put(ObjectReferenceNode.REFERENCE_TYPE_KEY, type);
        String referenceName = object.getReferenceInfo(referencePath.getIndex(), false, false).getName();
        // The name is exported only when it adds something: when it differs from the kind's text,
        // or when the kind reports that it has a name. For example, a kind without a name whose
        // text equals the reference name yields only referenceType.
        if (!referenceName.equals(type) || kind.hasName()) {
            fields.put(ObjectReferenceNode.REFERENCE_NAME_KEY, referenceName);
        }
        // The value key is left out when the value is null.
        if (value != null) {
            fields.put("value", value.toString());
        }
    }

    @Override
    public String getDataType() {
        return "primitiveData";
    }

    @Override
    public boolean canExpand() {
        return false;
    }
}
