package com.zendeno.core.data;

/**
 * How a reference of the heap holds an object, in the order in which reference trees list them.
 */
public enum ReferenceKind {
    /** an object of the object set that a reference tree starts from */
    OBJECT("object", false),
    FIELD("field", true),
    STATIC_FIELD("static field", true),
    ARRAY_ELEMENT("array element", false);

    private final String text;
    private final boolean named;

    ReferenceKind(String text, boolean named) {
        this.text = text;
        this.named = named;
    }

    /**
     * The kind of the references that an object of the given kind holds.
     */
    public static ReferenceKind of(ArrayKind holder) {
        // Class objects hold static fields and object arrays hold elements; instances and every
        // other kind count as holding fields.
        return holder == ArrayKind.CLASS ? STATIC_FIELD : holder == ArrayKind.OBJECT_ARRAY ? ARRAY_ELEMENT : FIELD;
    }

    /**
     * Whether each reference of the kind has a name of its own.
     */
    public boolean hasName() {
        return named;
    }

    @Override
    public String toString() {
        return text;
    }
}
