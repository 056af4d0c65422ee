/*
 * Option of the duplicate-primitive search: a wrapper class name, java.lang.Integer by default.
 * getChoices offers the eight primitive wrapper classes by their full names.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The primitive wrapper type whose duplicates are searched.
 */
public class DuplicatePrimitivesInspection extends Inspection {
    public DuplicatePrimitivesInspection() {
        setOption("java.lang.Integer");
    }

    @Override
    public Object[] getChoices() {
        return new Object[]{"java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double"};
    }
}
