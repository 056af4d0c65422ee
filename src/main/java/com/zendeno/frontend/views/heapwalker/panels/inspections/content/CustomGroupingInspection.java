package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The code snippet that returns the group key of each object.
 */
public class CustomGroupingInspection extends Inspection {
    private String option = "return object.getClassName();";

    @Override
    public Object getOption() {
        return option;
    }

    @Override
    public void setOption(Object option) {
        this.option = (String) option;
    }
}
