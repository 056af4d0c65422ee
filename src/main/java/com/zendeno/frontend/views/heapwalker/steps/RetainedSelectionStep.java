/*
 * History step for the objects that selected classes retain, described as "Retained by" plus the
 * first three class names and a count of any others.
 */
package com.zendeno.frontend.views.heapwalker.steps;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;

/**
 * The objects that selected classes retain.
 */
public class RetainedSelectionStep extends SelectionStep {
    public RetainedSelectionStep(HeapAggregate[] aggregates, HeapModel model) {
        super(aggregates, model);
    }

    public String getDescription() {
        return "Retained by " + getNames();
    }
}
