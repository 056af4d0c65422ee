package com.zendeno.frontend.views.heapwalker.panels.inspections.content;

import com.zendeno.core.data.ArrayKind;

import java.util.Arrays;

/**
 * The options of an inspection that the user sets before it runs.
 */
public abstract class Inspection {
    /**
     * Only the special array kinds, minus CLASS, can be picked by the array inspections.
     */
    protected static final Object[] ARRAY_KINDS = Arrays.stream(ArrayKind.values()).filter(ArrayKind::isSpecial).filter(k -> k != ArrayKind.CLASS).toArray();

    /**
     * This stays null unless a constructor or the user sets it.
     */
    private Object option;

    /**
     * The option that the user sets, null for an inspection without options.
     */
    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    /**
     * The values that the option can take, null for a text.
     */
    public Object[] getChoices() {
        return null;
    }
}
