/*
 * Menu action that opens an allocation call tree comparison for the selected row, giving the type
 * name for the menu text and the pane class to create.
 */
package com.zendeno.frontend.comparison.action;

import com.zendeno.frontend.comparison.panel.panes.AllocationCallTreePane;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.comparison.ObjectsComparisonView;

public class AllocationCallTreeAction extends ComparisonAction {
    public AllocationCallTreeAction(ObjectsComparisonView node) {
        super(node);
    }

    @Override
    protected String getTypeName() {
        return "Allocation Call Tree";
    }

    @Override
    protected Class<? extends ComparisonPane> getViewClass() {
        return AllocationCallTreePane.class;
    }
}
