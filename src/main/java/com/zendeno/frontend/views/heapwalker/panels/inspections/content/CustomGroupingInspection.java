package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The code snippet that returns the group key of each object.
 */
public class CustomGroupingInspection extends Inspection {
    /**
     * The default snippet groups the objects by their class name.
     */
    public CustomGroupingInspection() {
        setOption("return object.getClassName();");
    }
}
