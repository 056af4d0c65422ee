package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.frontend.comparison.panel.ComparisonContainer;

/**
 * Compares the call trees of the recorded allocations of two snapshots.
 */
public class AllocationCallTreePane extends ComparisonPane {
    public AllocationCallTreePane(ComparisonContainer container) {
        super(container);
    }

    @Override
    public String getTitle() {
        return "Allocation Call Tree";
    }
}
