/*
 * Integer column titled "Wait Count" that shows each record's wait count.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;

public class WaitCountColumn extends IntegerColumn {
    public WaitCountColumn() {
        super("Wait Count");
    }

    @Override
    public Object getValue(ContentionRecord s) {
        return s.getWaitCount();
    }

}
