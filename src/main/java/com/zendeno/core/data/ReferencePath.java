/*
 * Identifies one reference slot by holder object, kind and slot index, for use as a map or set
 * key; equals compares the holder by identity, which works because the snapshot creates one
 * HeapObject per object.
 */
package com.zendeno.core.data;

import java.util.Objects;

/**
 * A reference slot: the object that holds the reference, the kind and the index of the slot.
 */
public class ReferencePath {
    private final HeapObject object;
    private final ReferenceKind kind;
    private final int index;

    public ReferencePath(HeapObject object, ReferenceKind kind, int index) {
        this.object = object;
        this.kind = kind;
        this.index = index;
    }

    public HeapObject getObject() {
        return object;
    }

    public ReferenceKind getKind() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReferencePath && ((ReferencePath) o).object == object && ((ReferencePath) o).kind == kind
                && ((ReferencePath) o).index == index;
    }

    @Override
    public int hashCode() {
        // HeapObject keeps Object's identity hashCode, which matches the identity comparison in
        // equals.
        return Objects.hash(object, kind, index);
    }
}
