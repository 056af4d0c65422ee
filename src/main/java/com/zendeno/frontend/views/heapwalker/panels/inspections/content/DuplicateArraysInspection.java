package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

/**
 * The array type whose duplicates are searched.
 */
public class DuplicateArraysInspection extends Inspection {
    private ArrayKind option = ArrayKind.BYTE_ARRAY;

    @Override
    public Object getOption() {
        return option;
    }

    @Override
    public void setOption(Object option) {
        this.option = (ArrayKind) option;
    }

    @Override
    public Object[] getChoices() {
        return ARRAY_KINDS;
    }
}
