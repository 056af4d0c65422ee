package com.zendeno.frontend.common.table.columns;

/**
 * What a table column shows; CUSTOM columns bring their own renderer.
 */
public enum ColumnType {
    TEXT,
    COUNT,
    SIZE,
    CUSTOM
}
