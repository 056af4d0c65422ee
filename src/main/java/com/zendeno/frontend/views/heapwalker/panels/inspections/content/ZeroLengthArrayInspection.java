package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

/**
 * The array type whose arrays of length zero are searched.
 */
public class ZeroLengthArrayInspection extends Inspection {
    private final ArrayKind arrayKind;

    public ZeroLengthArrayInspection(ArrayKind arrayKind) {
        this.arrayKind = arrayKind;
    }

    public ArrayKind getArrayKind() {
        return arrayKind;
    }
}
