package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * An inspection that groups the objects by a value.
 */
public class ObjectGroupingInspection extends Inspection {
}
