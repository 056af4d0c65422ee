package com.zendeno.frontend.ui.views.table;

/**
 * How a column's values are shown and sorted.
 */
public enum ColumnType {
    STRING(String.class),
    /**
     * Values of this type are expected as Long.
     */
    INTEGER_NUMBER(Long.class),
    /** shown by the column's own renderer */
    CUSTOM(Object.class);

    private final Class<?> valueClass;

    ColumnType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<?> getValueClass() {
        return valueClass;
    }
}
