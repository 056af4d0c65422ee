package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The array type whose duplicates are searched.
 */
public class DuplicateArraysInspection extends Inspection {
}
