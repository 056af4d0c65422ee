/*
 * A payload rebuilt from a stored recording. read decodes type, descriptor, count and the data
 * array. restore wraps read with version-dependent adjustments and maps the stored thread-manager
 * pointer to an id. The deferred state is folded into the type field by shifting negative types
 * below OFFSET_DEFERRED, and getType undoes that shift.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.collection.LongToLongHashMap;

import java.io.DataInput;
import java.io.IOException;

public class RestoredPayloadInfo extends BasePayloadInfo {
    protected int type;
    /**
     * Example: type -3 becomes -10003 when deferred, and getType then returns -10003 - (-10000) =
     * -3.
     */
    private static final int OFFSET_DEFERRED = -10000;

    public RestoredPayloadInfo() {
    }

    protected RestoredPayloadInfo(int type, Descriptor descriptor, long callTreeId, int count, int threadManagerId) {
        super(descriptor, callTreeId, count, threadManagerId);
        this.type = type;
    }

    /**
     * From version 30 the descriptor is an int id; earlier versions store its text, which is
     * interned before lookup. The number of longs read equals the length of getData().
     */
    public void read(DataInput in, DescriptorProvider descriptorProvider, int recordingVersion) throws IOException {
        type = in.readShort();
        if (recordingVersion >= 30) {
            descriptor = descriptorProvider.getDescriptor(in.readInt());
        } else {
            String text = in.readUTF().intern();
            descriptor = descriptorProvider.getDescriptor(text);
        }
        count = in.readInt();
        long[] data = getData();
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readLong();
        }
    }

    public void restore(PointerDataInput pointerDataInput, LongToLongHashMap threadManagerMap, DescriptorProvider descriptorProvider, int recordingVersion) throws IOException {
        read(pointerDataInput, descriptorProvider, recordingVersion);
        if (recordingVersion < 13) {
            type = -type; // older recordings store the type with the opposite sign
        }

        // Versions below 10 carry no size byte and use 4-byte pointers.
        byte pointerSize = 4;
        if (recordingVersion >= 10) {
            pointerSize = pointerDataInput.readByte();
        }
        if (recordingVersion < 19) {
            pointerDataInput.readPointer(pointerSize); // skip obsolete pointer
        }

        setThreadManagerId(threadManagerMap.get(pointerDataInput.readPointer(pointerSize)));
    }

    public int getType() {
        return isDeferred() ? type - OFFSET_DEFERRED : type;
    }

    /**
     * Only negative types that are not already shifted move, so repeated calls change nothing.
     * Zero and positive types never become deferred.
     */
    public void setDeferred() {
        if (type < 0 && type > OFFSET_DEFERRED)
            type += OFFSET_DEFERRED;
    }

    public boolean isDeferred() {
        return type < OFFSET_DEFERRED;
    }

    public boolean equals(Object o) {
        return super.equals(o) && ((RestoredPayloadInfo) o).isDeferred() == isDeferred();
    }

}
