package com.zendeno.frontend.views.allocation.rows;

import com.zendeno.core.data.HeapElement;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.frontend.allocation.TreeRow;
import com.zendeno.frontend.ui.view.table.RowFactory;
import com.zendeno.frontend.views.common.base.ExpandableTreeModel;

/**
 * Makes the row of a package group, which expands to the classes of the package.
 */
public class PackageRow implements RowFactory<HeapElement> {
    private final ExpandableTreeModel model;

    public PackageRow(ExpandableTreeModel model) {
        this.model = model;
    }

    @Override
    public TreeRow createRow(HeapElement element, TreeRow parent) {
        // Returns null for anything other than a HeapGroup, so the model tries the next earlier
        // factory. Group rows are made expandable.
        return element instanceof HeapGroup ? new TreeRow(model, (HeapGroup) element, parent, true) : null;
    }
}
