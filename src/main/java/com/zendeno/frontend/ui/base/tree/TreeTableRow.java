package com.zendeno.frontend.ui.base.tree;

import com.jidesoft.grid.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a tree table that shows a node of its model, with the rows below it.
 */
public class TreeTableRow implements Row {
    private final Object node;
    private final List<TreeTableRow> children = new ArrayList<>();

    public TreeTableRow(Object node) {
        this.node = node;
    }

    public Object getNode() {
        return node;
    }

    public void addChild(TreeTableRow child) {
        children.add(child);
    }

    public List<TreeTableRow> getChildren() {
        // Returns the list itself, so a caller's changes change the row's children.
        return children;
    }

    /** The style the row is shown in, null for the plain one. */
    public String getRowStyle() {
        // Any non-null style draws the row gray while it is not selected.
        return null;
    }
}
