package com.zendeno.core.data;

/**
 * A field of a heap object with its value, a static field of a class object or an element of an
 * object array.
 */
public class FieldInfo {
    private final String name;
    private final HeapObject declaringClass;
    private final Object value;
    private final HeapObject target;
    /**
     * Tells a reference field whose target is null from a primitive field, whose target is also
     * null.
     */
    private final boolean reference;

    /**
     * @param value  the value of a primitive field
     * @param target the object that a reference field holds, null for null
     */
    public FieldInfo(String name, HeapObject declaringClass, Object value, HeapObject target, boolean reference) {
        this.name = name;
        this.declaringClass = declaringClass;
        this.value = value;
        this.target = target;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public HeapObject getDeclaringClass() {
        return declaringClass;
    }

    public Object getValue() {
        return value;
    }

    public HeapObject getTarget() {
        return target;
    }

    public boolean isReference() {
        return reference;
    }

    /**
     * Keeps value, target and flag; only the name changes, as the labels of getReferenceInfo need.
     */
    FieldInfo rename(String name) {
        return new FieldInfo(name, declaringClass, value, target, reference);
    }
}
