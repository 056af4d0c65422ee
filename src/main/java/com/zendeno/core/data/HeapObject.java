package com.zendeno.core.data;

import com.zendeno.core.heap.HeapSnapshot;

import java.util.List;

/**
 * An object of a heap snapshot. The snapshot hands out one instance per object, so objects can be
 * compared by reference.
 */
public class HeapObject {
    private final HeapSnapshot snapshot;
    private final int index;

    /**
     * The index must be the snapshot's own; get instances through HeapSnapshot.getObject so that
     * comparing by reference holds.
     */
    public HeapObject(HeapSnapshot snapshot, int index) {
        this.snapshot = snapshot;
        this.index = index;
    }

    public HeapSnapshot getSnapshot() {
        return snapshot;
    }

    public int getIndex() {
        return index;
    }

    public long getId() {
        return snapshot.getId(index);
    }

    public ArrayKind getKind() {
        return snapshot.getKind(index);
    }

    /**
     * The class object of the object's class; a class object is its own.
     */
    public HeapObject getObjectClass() {
        return snapshot.getObject(snapshot.getClassIndex(index));
    }

    /**
     * The name of the object's class; "java.lang.Class" for class objects.
     */
    public String getClassName() {
        return snapshot.getClassName(index);
    }

    /**
     * The class name that a class object stands for, the class name of other objects.
     */
    public String getName() {
        return snapshot.getName(index);
    }

    public String getDisplayName() {
        // A class object shows as "class java.util.List"; other objects show their class name.
        return getKind() == ArrayKind.CLASS ? "class " + getName() : getName();
    }

    /**
     * @param withValue with the value of a string or the length of an array
     */
    public String getLabel(boolean withValue) {
        // Objects without a value text show only the display name; a string shows as its display
        // name followed by its quoted value.
        String value = withValue ? snapshot.getValueText(index) : null;
        return value == null ? getDisplayName() : getDisplayName() + " " + value;
    }

    public long getShallowSize() {
        return snapshot.getShallowSize(index);
    }

    public long getRetainedSize() {
        return snapshot.getRetainedSize(index);
    }

    /**
     * The field, static field or element of the given reference slot.
     *
     * @param declaringClass the name with the simple name of the declaring class
     * @param incoming       the name as seen from the referenced object ("next of")
     */
    public FieldInfo getReferenceInfo(int slot, boolean declaringClass, boolean incoming) {
        FieldInfo field = snapshot.getFields(index).get(slot);
        String name = field.getName();
        // Array elements (names such as "[3]") keep their name; fields get the declaring class's
        // simple name, so "table" of java.util.HashMap becomes "HashMap.table".
        if (declaringClass && !name.startsWith("[")) {
            String declarer = field.getDeclaringClass().getName();
            name = declarer.substring(declarer.lastIndexOf('.') + 1) + "." + name;
        }
        // Incoming turns "HashMap.table" into "HashMap.table of".
        return incoming ? field.rename(name + " of") : field.rename(name);
    }

    public List<FieldInfo> getFields() {
        return snapshot.getFields(index);
    }
}
