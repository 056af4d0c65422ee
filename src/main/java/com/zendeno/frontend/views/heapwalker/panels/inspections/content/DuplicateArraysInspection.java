/*
 * Option of the duplicate-array search: one array kind, byte arrays by default, chosen from the
 * shared ARRAY_KINDS list.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

/**
 * The array type whose duplicates are searched.
 */
public class DuplicateArraysInspection extends Inspection {
    public DuplicateArraysInspection() {
        setOption(ArrayKind.BYTE_ARRAY);
    }

    @Override
    public Object[] getChoices() {
        return ARRAY_KINDS;
    }
}
