/*
 * Menu action that opens an allocation hot spot comparison for the selected row, giving the type
 * name for the menu text and the pane class to create.
 */
package com.zendeno.frontend.comparison.action;

import com.zendeno.frontend.comparison.panel.panes.AllocationHotSpotPane;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.comparison.ObjectsComparisonView;

public class AllocationHotSpotAction extends ComparisonAction {

    public AllocationHotSpotAction(ObjectsComparisonView node) {
        super(node);
    }

    @Override
    protected String getTypeName() {
        return "Allocation Hot Spot";
    }

    @Override
    protected Class<? extends ComparisonPane> getViewClass() {
        return AllocationHotSpotPane.class;
    }
}
