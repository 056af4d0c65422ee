package com.zendeno.frontend.ui.base;

/**
 * A named value of the details of a node.
 */
public class DetailEntry {
    private final String name;
    private final String value;

    public DetailEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // Shows as "name: value", e.g. "Count: 12". A null part prints as "null".
        return name + ": " + value;
    }
}
