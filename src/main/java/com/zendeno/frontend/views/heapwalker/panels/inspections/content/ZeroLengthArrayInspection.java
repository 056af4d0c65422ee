/*
 * Option of the zero-length array search, kept in its own arrayKind field instead of the base
 * class's option. getOption and setOption both use that field, so they always agree.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

/**
 * The array type whose arrays of length zero are searched.
 */
public class ZeroLengthArrayInspection extends Inspection {
    private ArrayKind arrayKind;

    public ZeroLengthArrayInspection() {
        this(ArrayKind.OBJECT_ARRAY);
    }

    public ZeroLengthArrayInspection(ArrayKind arrayKind) {
        this.arrayKind = arrayKind;
    }

    public ArrayKind getArrayKind() {
        return arrayKind;
    }

    @Override
    public Object getOption() {
        return arrayKind;
    }

    @Override
    public void setOption(Object option) {
        // The cast throws ClassCastException for any non-null value that is not an ArrayKind.
        arrayKind = (ArrayKind) option;
    }

    @Override
    public Object[] getChoices() {
        return ARRAY_KINDS;
    }
}
