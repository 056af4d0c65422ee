package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The primitive wrapper type whose duplicates are searched.
 */
public class DuplicatePrimitivesInspection extends Inspection {
}
