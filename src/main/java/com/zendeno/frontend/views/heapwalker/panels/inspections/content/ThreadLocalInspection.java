package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * Selects the objects that thread locals reference.
 */
public class ThreadLocalInspection extends Inspection implements InspectionMarker {
}
