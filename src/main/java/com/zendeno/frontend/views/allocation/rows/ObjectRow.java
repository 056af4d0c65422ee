/*
 * A row factory that turns a heap element into a tree row of the given model under the given
 * parent.
 */
package com.zendeno.frontend.views.allocation.rows;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapElement;
import com.zendeno.frontend.allocation.TreeRow;
import com.zendeno.frontend.ui.view.table.RowFactory;
import com.zendeno.frontend.views.common.base.ExpandableTreeModel;

/**
 * Makes a plain row of each heap aggregate.
 */
public class ObjectRow implements RowFactory<HeapElement> {
    private final ExpandableTreeModel model;

    public ObjectRow(ExpandableTreeModel model) {
        this.model = model;
    }

    @Override
    public TreeRow createRow(HeapElement element, TreeRow parent) {
        // The cast needs the element to be a HeapAggregate, or it throws; the row is never null,
        // and unlike PackageRow the last argument is false.
        return new TreeRow(model, (HeapAggregate) element, parent, false);
    }
}
