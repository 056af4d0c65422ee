package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The kinds of weak references that select objects.
 */
public class WeaklyReferencedInspection extends Inspection implements InspectionMarker {
}
