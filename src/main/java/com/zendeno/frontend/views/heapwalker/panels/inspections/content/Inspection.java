package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The options of an inspection that the user sets before it runs.
 */
public abstract class Inspection {
}
