package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * Removes the objects that only the stacks retain.
 */
public class RemoveStackReferencedInspection extends Inspection implements InspectionMarker {
}
