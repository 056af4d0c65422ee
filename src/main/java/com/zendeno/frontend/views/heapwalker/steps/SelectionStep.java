package com.zendeno.frontend.views.heapwalker.steps;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A step of the heap walker's history: how the user selected the object set that it shows.
 */
public abstract class SelectionStep {
    private final HeapAggregate[] aggregates;
    private final HeapModel model;

    /**
     * The array is kept as given. getNames reads it each time.
     */
    protected SelectionStep(HeapAggregate[] aggregates, HeapModel model) {
        this.aggregates = aggregates;
        this.model = model;
    }

    /**
     * The names of the selected aggregates, the first three of them.
     */
    protected String getNames() {
        // Class names are resolved through the model's class index, so the model must be loaded.
        String names = Arrays.stream(aggregates).limit(3).map(a -> a.getClassName(model.getClassIndex().getIds())).collect(Collectors.joining(", "));
        // For example, 5 aggregates give "A, B, C and 2 more". Exactly 3 give no suffix, and none
        // give "".
        return aggregates.length > 3 ? names + " and " + (aggregates.length - 3) + " more" : names;
    }

    public abstract String getDescription();

    @Override
    public String toString() {
        return getDescription();
    }
}
