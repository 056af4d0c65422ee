/*
 * History step for an inspection's result or for one group of it. It passes no aggregates, so its
 * description comes only from the inspection type or the group name.
 */
package com.zendeno.frontend.views.heapwalker.steps;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.frontend.views.heapwalker.HeapModel;
import com.zendeno.frontend.views.heapwalker.panels.inspections.InspectionType;

/**
 * The result of an inspection, or with a group name, one group of it.
 */
public class InspectionStep extends SelectionStep {
    private final InspectionType type;
    private final String group;

    public InspectionStep(InspectionType type, String group, HeapModel model) {
        super(new HeapAggregate[0], model);
        this.type = type;
        this.group = group;
    }

    public InspectionType getType() {
        return type;
    }

    public String getDescription() {
        // A null group names the inspection by the type's string form in quotes; otherwise only
        // "Group" and the group name show.
        return group == null ? "Inspection \"" + type + "\"" : "Group " + group;
    }
}
