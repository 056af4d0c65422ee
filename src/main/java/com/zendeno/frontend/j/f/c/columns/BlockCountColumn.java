/*
 * Integer column titled "Block Count" that shows each record's block count.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.monitors.ContentionRecord;

public class BlockCountColumn extends IntegerColumn {
    public BlockCountColumn() {
        super("Block Count");
    }

    @Override
    public Object getValue(ContentionRecord s) {
        return s.getBlockCount();
    }

}
