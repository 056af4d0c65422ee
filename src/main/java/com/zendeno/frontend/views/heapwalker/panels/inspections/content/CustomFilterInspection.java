package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The code snippet that filters the objects of the set.
 */
public class CustomFilterInspection extends Inspection {
    private String option = "return object.getClassName().startsWith(\"java.\");";

    @Override
    public Object getOption() {
        return option;
    }

    @Override
    public void setOption(Object option) {
        this.option = (String) option;
    }
}
