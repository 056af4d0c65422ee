package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The base class or interface of the instances.
 */
public class DerivedInstancesInspection extends Inspection {
    private String option = "java.lang.Number";

    @Override
    public Object getOption() {
        return option;
    }

    @Override
    public void setOption(Object option) {
        this.option = (String) option;
    }
}
