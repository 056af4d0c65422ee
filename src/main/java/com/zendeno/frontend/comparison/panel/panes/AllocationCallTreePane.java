/*
 * Copies an allocation call tree depth-first into the Difference tree, merging the nodes of both
 * snapshots by method name at each level so that the same call path shares one row.
 */
package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;

import java.util.Map;

/**
 * Compares the call trees of the recorded allocations of two snapshots.
 */
public class AllocationCallTreePane extends AllocationComparisonPane {
    public AllocationCallTreePane(ComparisonContainer container) {
        super(container);
    }

    @Override
    public String getTitle() {
        return "Allocation Call Tree";
    }

    @Override
    protected void add(Difference parent, CallTree tree, Map<Integer, String> names, int index) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            CallTree child = tree.getChild(i);
            // Children whose ids map to the same name share one Difference, so their counts and
            // sizes add together.
            Difference difference = parent.child(names.get((int) child.getId()));
            difference.add(child.getCount(), child.getValue(), index);
            add(difference, child, names, index);
        }
    }
}
