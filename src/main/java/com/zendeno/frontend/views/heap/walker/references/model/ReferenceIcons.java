package com.zendeno.frontend.views.heap.walker.references.model;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the references in the reference views.
 */
public class ReferenceIcons {
    public static final Icon classIcon = IconLoader.loadIcon("class_16.png");
    /**
     * ReferenceRenderer also draws every one of its rows with this icon.
     */
    public static final Icon rootIcon = IconLoader.loadIcon("gc_root_16.png");
}
