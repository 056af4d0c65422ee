/*
 * Option of the weak-reference selection: all three reference kinds together, which is the
 * default, or one of WeakReference, SoftReference or PhantomReference by class name.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

/**
 * The kinds of weak references that select objects.
 */
public class WeaklyReferencedInspection extends Inspection implements InspectionMarker {
    public WeaklyReferencedInspection() {
        setOption("Weak, soft and phantom references");
    }

    @Override
    public Object[] getChoices() {
        return new Object[]{"Weak, soft and phantom references", "java.lang.ref.WeakReference", "java.lang.ref.SoftReference", "java.lang.ref.PhantomReference"};
    }
}
