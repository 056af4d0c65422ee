/*
 * History step for the objects of selected packages. With classIdsOnly it reads as all instances
 * in the packages, otherwise as the selected packages.
 */
package com.zendeno.frontend.views.heapwalker.steps;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;

/**
 * Selected packages: the objects of their classes.
 */
public class PackageSelectionStep extends SelectionStep {
    private final boolean classIdsOnly;

    public PackageSelectionStep(HeapAggregate[] aggregates, boolean classIdsOnly, HeapModel model) {
        super(aggregates, model);
        this.classIdsOnly = classIdsOnly;
    }

    public String getDescription() {
        // For example, five packages give "Selected packages a, b, c and 2 more".
        return (classIdsOnly ? "All instances in packages " : "Selected packages ") + getNames();
    }
}
