package com.zendeno.frontend.views.heapwalker.steps;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;

/**
 * Selected classes: their objects in the object set, or with class ids only, in the whole heap.
 */
public class ClassSelectionStep extends SelectionStep {
    private final boolean classIdsOnly;

    /**
     * With classIdsOnly, the description speaks of all instances of the classes.
     */
    public ClassSelectionStep(HeapAggregate[] aggregates, boolean classIdsOnly, HeapModel model) {
        super(aggregates, model);
        this.classIdsOnly = classIdsOnly;
    }

    /**
     * For example, "All instances of A, B" or "Selected A, B".
     */
    public String getDescription() {
        return (classIdsOnly ? "All instances of " : "Selected ") + getNames();
    }
}
