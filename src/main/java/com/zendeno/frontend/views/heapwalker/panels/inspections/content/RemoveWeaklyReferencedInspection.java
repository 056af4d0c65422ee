package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The kinds of weak references whose objects are removed.
 */
public class RemoveWeaklyReferencedInspection extends WeaklyReferencedInspection {
}
