/*
 * Flattens the allocation call tree into one level of methods under the root. Each method is
 * credited only with its own allocations, summed over every place it appears in the tree.
 */
package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;

import java.util.Map;

/**
 * Compares the hot spots of the recorded allocations of two snapshots: the methods with the
 * allocations that they made themselves.
 */
public class AllocationHotSpotPane extends AllocationComparisonPane {
    public AllocationHotSpotPane(ComparisonContainer container) {
        super(container);
    }

    @Override
    public String getTitle() {
        return "Allocation Hot Spots";
    }

    @Override
    protected void add(Difference root, CallTree tree, Map<Integer, String> names, int index) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            CallTree child = tree.getChild(i);
            long count = child.getCount();
            long size = child.getValue();
            for (int j = 0; j < child.getChildCount(); j++) {
                // A node's count and size include those of its children, so subtracting them
                // leaves its own part: a node with count 10 whose children hold 4 and 3 keeps 3.
                count -= child.getChild(j).getCount();
                size -= child.getChild(j).getValue();
            }
            if (count > 0)
                root.child(names.get((int) child.getId())).add(count, size, index);
            add(root, child, names, index);
        }
    }
}
