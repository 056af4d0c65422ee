package com.zendeno.frontend.ui.view.table.columns;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.allocation.TreeRow;

import java.util.function.BiFunction;

/**
 * The column that shows what a row's objects are grouped by.
 */
public class ColumnGroup extends ColumnDef {
    public ColumnGroup(String name, BiFunction<ProfilerWindow, TreeRow, Object> value) {
        // The column type is always String.class, whatever the function returns.
        super(name, String.class, value);
    }
}
