package com.zendeno.core.data;

/**
 * The kind of a heap item class: a primitive array type (ids as in the newarray instruction), an
 * object array, java.lang.Class objects or instances of a class.
 */
public enum ArrayKind {
    /**
     * The ids are what fromId maps back from, so changing one changes what stored ids mean.
     * BOOLEAN_ARRAY to LONG_ARRAY are the newarray codes 4 to 11.
     */
    OBJECT_ARRAY(1),
    CLASS(2),
    INSTANCE(3),
    BOOLEAN_ARRAY(4),
    CHAR_ARRAY(5),
    FLOAT_ARRAY(6),
    DOUBLE_ARRAY(7),
    BYTE_ARRAY(8),
    SHORT_ARRAY(9),
    INT_ARRAY(10),
    LONG_ARRAY(11);

    private final int id;

    ArrayKind(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Null for id 0, which marks a null entry, and for unknown ids.
     */
    public static ArrayKind fromId(int id) {
        // This is a linear scan over the eleven kinds; the first kind with a matching id is
        // returned.
        for (ArrayKind kind : values())
            if (kind.id == id)
                return kind;
        return null;
    }

    /**
     * Everything but instances of a class.
     */
    public boolean isSpecial() {
        return this != INSTANCE;
    }

    /**
     * Primitive arrays and class objects: all items of the kind form one class.
     */
    public boolean isClassIndependent() {
        // This relies on every primitive array having an id from 4 up. A new kind with an id of 4
        // or more would count as class independent.
        return this == CLASS || id >= BOOLEAN_ARRAY.id;
    }

    /**
     * The kind as a word: "instance", "class", "object array", "int array", ...
     */
    public String getTypeName() {
        return name().toLowerCase().replace('_', ' ');
    }
}
