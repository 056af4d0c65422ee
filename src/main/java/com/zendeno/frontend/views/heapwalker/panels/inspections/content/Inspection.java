package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

import java.util.Arrays;

/**
 * The options of an inspection that the user sets before it runs.
 */
public abstract class Inspection {
    protected static final Object[] ARRAY_KINDS = Arrays.stream(ArrayKind.values()).filter(ArrayKind::isSpecial).filter(k -> k != ArrayKind.CLASS).toArray();

    /**
     * The option that the user sets, null for an inspection without options.
     */
    public Object getOption() {
        return null;
    }

    public void setOption(Object option) {
    }

    /**
     * The values that the option can take, null for a text.
     */
    public Object[] getChoices() {
        return null;
    }
}
