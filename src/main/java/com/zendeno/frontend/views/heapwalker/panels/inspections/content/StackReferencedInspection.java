package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * Selects the objects that the stacks reference.
 */
public class StackReferencedInspection extends Inspection implements InspectionMarker {
}
