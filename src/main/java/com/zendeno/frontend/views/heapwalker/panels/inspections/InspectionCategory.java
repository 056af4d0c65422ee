/*
 * Names the categories of inspections, each with a title and an icon. InspectionsPanel walks
 * values() in declaration order, so this order is the order of the tree.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * The groups in which the heap walker lists its inspections.
 */
public enum InspectionCategory {
    CUSTOM("Custom inspections"),
    DUPLICATE("Duplicate objects"),
    COLLECTIONS("Collections and arrays"),
    REFERENCE("References"),
    WEAK_REFERENCES("Weak references"),
    STACK_REFERENCES("Stack references"),
    THREAD_LOCALS("Thread locals"),
    CLASSES("Classes and class loaders");

    private final String title;
    private final Icon icon;

    InspectionCategory(String title) {
        this.title = title;
        // The icon file comes from the constant's name, so WEAK_REFERENCES loads
        // "inspection_weak_references_16.png".
        icon = IconLoader.loadIcon("inspection_" + name().toLowerCase() + "_16.png");
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        // The HTML details of an inspection show its category through this title.
        return title;
    }
}
