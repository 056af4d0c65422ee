package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The base class or interface of the instances.
 */
public class DerivedInstancesInspection extends Inspection {
    /**
     * The default base type is java.lang.Number. Any class or interface name can be typed, since
     * there are no choices.
     */
    public DerivedInstancesInspection() {
        setOption("java.lang.Number");
    }
}
