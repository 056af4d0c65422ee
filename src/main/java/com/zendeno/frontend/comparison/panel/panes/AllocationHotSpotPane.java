package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.frontend.comparison.panel.ComparisonContainer;

/**
 * Compares the hot spots of the recorded allocations of two snapshots.
 */
public class AllocationHotSpotPane extends ComparisonPane {
    public AllocationHotSpotPane(ComparisonContainer container) {
        super(container);
    }

    @Override
    public String getTitle() {
        return "Allocation Hot Spots";
    }
}
