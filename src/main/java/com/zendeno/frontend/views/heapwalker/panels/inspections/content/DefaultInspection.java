package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * An inspection without options.
 */
public class DefaultInspection extends Inspection {
}
