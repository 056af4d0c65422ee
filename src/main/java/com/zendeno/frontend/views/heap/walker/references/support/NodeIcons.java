package com.zendeno.frontend.views.heap.walker.references.support;

import com.zendeno.frontend.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the nodes of the reference views.
 */
public class NodeIcons {
    /**
     * The icons load once, when the class is first used, and are shared.
     */
    public static final Icon singleObjectIcon = IconLoader.loadIcon("single_object_16.png");
    public static final Icon classDetailsIcon = IconLoader.loadIcon("class_details_16.png");
}
