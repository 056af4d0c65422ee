package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The code snippet that filters the objects of the set.
 */
public class CustomFilterInspection extends Inspection {
    /**
     * The default snippet keeps only objects whose class name starts with "java.". The option is
     * code text, so the user types it freely.
     */
    public CustomFilterInspection() {
        setOption("return object.getClassName().startsWith(\"java.\");");
    }
}
