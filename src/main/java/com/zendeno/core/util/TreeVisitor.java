package com.zendeno.core.util;

/**
 * Visits the nodes of a tree; T is the node type.
 */
public interface TreeVisitor<T> {
    /**
     * Called before the children; they are visited only if this returns true.
     */
    boolean preVisit(Object node);

    /**
     * Called after the children.
     */
    void postVisit(Object node);
}
