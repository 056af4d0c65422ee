/*
 * Represents one table row of a heap aggregate in a tree whose depth follows the parent links; a
 * group row builds its child rows through the tree model on first request and keeps them.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.frontend.ui.view.table.RowPath;
import com.zendeno.frontend.views.common.base.ExpandableTreeModel;

import java.util.List;

/**
 * A table row of a heap aggregate; the row of a group can be expanded to the rows of its children.
 */
public class TreeRow implements RowPath {
    /**
     * Builds the child rows when they are first requested.
     */
    private final ExpandableTreeModel model;
    private final HeapAggregate object;
    private final TreeRow parent;
    private final boolean expandable;
    private boolean expanded;
    private List<TreeRow> children;

    public TreeRow(ExpandableTreeModel model, HeapAggregate object, TreeRow parent, boolean expandable) {
        this.model = model;
        this.object = object;
        this.parent = parent;
        this.expandable = expandable;
    }

    public HeapAggregate getObject() {
        return object;
    }

    @Override
    public TreeRow getParent() {
        return parent;
    }

    /**
     * Counts parents up to the root, so a root row is level 0 and its child is level 1.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    @Override
    public boolean isExpandable() {
        return expandable;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<TreeRow> getChildren() {
        // Built once and cached, so expanding again reuses the same rows; an expandable row's
        // object must be a HeapGroup, and any other row gets the rows of an empty list.
        if (children == null)
            children = model.createRows(expandable ? ((HeapGroup) object).getChildren() : List.of(), this);
        return children;
    }
}
