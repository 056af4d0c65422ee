/*
 * Base for columns that show a whole number per record; it reports INTEGER_NUMBER as the column
 * type to the table framework.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.frontend.ui.views.table.ColumnType;

public abstract class IntegerColumn extends AbstractColumn {

    protected IntegerColumn(String name) {
        super(name);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.INTEGER_NUMBER;
    }

}
