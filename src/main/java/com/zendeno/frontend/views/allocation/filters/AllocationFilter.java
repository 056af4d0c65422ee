package com.zendeno.frontend.views.allocation.filters;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.model.classes.ObjectClass;

import java.util.Collection;
import java.util.Set;

/**
 * The data of a view of objects and its filter: the view shows the classes whose names contain
 * the filter text.
 */
public class AllocationFilter {
    /**
     * Stays null until setObjects is called.
     */
    private Set<HeapAggregate> objects;
    private String text = "";

    public Set<HeapAggregate> getObjects() {
        return objects;
    }

    public void setObjects(Set<HeapAggregate> objects) {
        this.objects = objects;
    }

    public void setText(String text) {
        // The text is trimmed, so surrounding spaces do not narrow the match; a null text throws.
        this.text = text.trim();
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    public boolean isVisibleFor(String className) {
        // The match is a case-sensitive substring test.
        return className.contains(text);
    }

    /** How many of the classes the filter shows; their names must have been resolved before. */
    public int countMatching(Collection<?> classes) {
        // Every element must be an ObjectClass, or the cast throws.
        return (int) classes.stream().filter(c -> isVisibleFor(((ObjectClass) c).getName(null))).count();
    }
}
