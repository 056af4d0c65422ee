/*
 * Base for table columns whose rows are ContentionRecord objects; it only passes the column name
 * to ColumnDescriptor.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.frontend.ui.views.table.ColumnDescriptor;

public abstract class AbstractColumn extends ColumnDescriptor<ContentionRecord> {

    protected AbstractColumn(String name) {
        super(name);
    }

}
