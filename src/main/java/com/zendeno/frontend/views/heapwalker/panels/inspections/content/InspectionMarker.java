package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * Marks the inspections that select objects by the references that hold them, not by the
 * contents of each instance.
 */
public interface InspectionMarker {
}
