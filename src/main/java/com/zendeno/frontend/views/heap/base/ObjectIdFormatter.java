package com.zendeno.frontend.views.heap.base;

import com.zendeno.core.data.HeapObject;
import com.zendeno.frontend.common.table.ValueFormatter;
import com.zendeno.frontend.common.table.units.ValueKind;
import com.zendeno.frontend.views.heapwalker.HeapModel;

/**
 * Formats the ids and sizes of the objects of a heap model, its session.
 */
public class ObjectIdFormatter {
    private final HeapModel session;

    public ObjectIdFormatter(HeapModel session) {
        this.session = session;
    }

    public HeapModel getSession() {
        return session;
    }

    /**
     * @param withClass the id after the name of the object's class
     */
    public String formatObjectId(HeapObject object, boolean withClass) {
        // With the class, the result is the class name, one space, then the id text.
        return withClass ? object.getClassName() + " " + session.getIdText(object) : session.getIdText(object);
    }

    public void appendSize(long size, StringBuilder sb) {
        // The size is appended in the scaled size format.
        ValueFormatter.append(sb, size, ValueKind.SIZE, ValueFormatter.SizeFormat.SCALED);
    }
}
