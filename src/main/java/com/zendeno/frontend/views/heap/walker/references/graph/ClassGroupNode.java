package com.zendeno.frontend.views.heap.walker.references.graph;

import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.frontend.graph.tree.HeapObjectNode;
import com.zendeno.frontend.views.heap.base.ObjectIdFormatter;
import com.zendeno.frontend.views.heapwalker.HeapModel;

/**
 * A node of the reference graph: an object at a column and row of the graph.
 */
public class ClassGroupNode extends HeapObjectNode {
    private final HeapModel model;
    /**
     * These are grid positions, and GraphPanel turns them into pixels. The column goes negative
     * for referrers left of column 0.
     */
    final int column;
    final int row;

    ClassGroupNode(HeapObject object, HeapModel model, int column, int row) {
        super(object);
        this.model = model;
        this.column = column;
        this.row = row;
    }

    /**
     * The graph shows no children below its nodes.
     */
    @Override
    protected boolean hasPlaceholder(HeapObject object) {
        return false;
    }

    @Override
    public MethodInfo getSummary() {
        // The summary is the object's class, looked up in the class index by the class id.
        return model.getClassIndex().getIds().get(getObject().getObjectClass().getId());
    }

    @Override
    protected ObjectIdFormatter getIdFormatter() {
        return model.getIdFormatter();
    }

    public String getDataType() {
        return "object";
    }
}
