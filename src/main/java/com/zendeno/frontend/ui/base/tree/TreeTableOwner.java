package com.zendeno.frontend.ui.base.tree;

import com.jidesoft.grid.TreeTable;
import com.zendeno.frontend.views.ViewHost;

/**
 * What owns a tree table model: the view with the tree table.
 */
public interface TreeTableOwner extends ViewHost {
    /**
     * TreeTablePanel returns null here until build() has run.
     */
    TreeTable getTreeTable();
}
