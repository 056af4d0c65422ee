/*
 * Column of type STRING that shows each record's description under the name given to the
 * constructor.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;
import com.zendeno.frontend.ui.views.table.ColumnType;

/** A string column for monitors. */
public class StringColumn extends AbstractColumn {

    public StringColumn(String name) {
        super(name);
    }

    @Override
    public Object getValue(ContentionRecord record) {
        return record.getDescription();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    /**
     * Returns -1 rather than a positive pixel width; how that value is handled is up to
     * ColumnDescriptor.
     */
    @Override
    protected int getPreferredWidth() {
        return -1;
    }

}
