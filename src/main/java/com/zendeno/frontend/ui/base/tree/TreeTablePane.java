package com.zendeno.frontend.ui.base.tree;

import com.jidesoft.grid.TreeTable;

import javax.swing.JScrollPane;

/**
 * The scroll pane of a tree table, with the table's model.
 */
public class TreeTablePane extends JScrollPane {
    private final BaseTreeModel treeModel;

    /**
     * Keeps the model beside the table so that code holding only the pane, such as TableConfig,
     * can reach it.
     */
    public TreeTablePane(TreeTable table, BaseTreeModel treeModel) {
        super(table);
        this.treeModel = treeModel;
    }

    public BaseTreeModel getTreeModel() {
        return treeModel;
    }
}
