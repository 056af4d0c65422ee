package com.zendeno.core.util;

/**
 * A visitor that enters every node and does nothing; R is the type of its result.
 */
public class TreeVisitorAdapter<T, R> implements TreeVisitor<T> {
    public boolean preVisit(Object node) {
        // Returning true lets the walk enter every node's children.
        return true;
    }

    public void postVisit(Object node) {
    }
}
