package com.zendeno.frontend.ui.view.table.columns;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.allocation.TreeRow;

import java.util.function.BiFunction;

/**
 * A column of a table of objects: its name, the class of its values and how a row's value is read.
 */
public class ColumnDef {
    private final String name;
    private final Class<?> type;
    private final BiFunction<ProfilerWindow, TreeRow, Object> value;

    public ColumnDef(String name, Class<?> type, BiFunction<ProfilerWindow, TreeRow, Object> value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue(ProfilerWindow window, TreeRow row) {
        // The function is evaluated on every call and not cached. It also receives the window, so
        // a value may depend on it.
        return value.apply(window, row);
    }
}
