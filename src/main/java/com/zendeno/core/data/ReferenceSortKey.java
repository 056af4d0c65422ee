package com.zendeno.core.data;

/**
 * What references of one kind are sorted by: the position (the index of an array element), then
 * the name.
 */
public class ReferenceSortKey {
    private final String name;
    private final long position;

    public ReferenceSortKey(String name, long position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public int compareWith(ReferenceSortKey o) {
        // Position comes before name, so "[2]" sorts before "[10]", though by name alone it would
        // not.
        int c = Long.compare(position, o.position);
        return c != 0 ? c : name.compareTo(o.name);
    }
}
