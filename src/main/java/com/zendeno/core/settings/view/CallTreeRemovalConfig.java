package com.zendeno.core.settings.view;

import com.zendeno.core.data.IdLineNumberPair;

import java.util.List;

/**
 * What the user removed from call trees: methods, by id, wherever they are called, and call paths
 * from the root.
 */
public class CallTreeRemovalConfig {
    private final List<Long> methods;
    /**
     * Each path is a list of id and line pairs starting from the root.
     */
    private final List<List<IdLineNumberPair>> paths;

    public CallTreeRemovalConfig(List<Long> methods, List<List<IdLineNumberPair>> paths) {
        // Stores the lists given, not copies, so the caller's later changes show here.
        this.methods = methods;
        this.paths = paths;
    }

    public List<Long> getMethods() {
        return methods;
    }

    public List<List<IdLineNumberPair>> getPaths() {
        return paths;
    }
}
