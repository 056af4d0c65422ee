/*
 * A header for an event's additional data. The static write emits the event-type id, the sizes of
 * the additional data and of the control-object data, and a secondary-payloads flag. The
 * constructor reads these fields back in the same order.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.EventType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AdditionalDataInfo {
    private EventType eventType;
    private int dataLength;
    private int controlObjectDataLength;
    private boolean secondaryPayloads;

    /**
     * A null metaData is written as a duration-only event with zero sizes and no secondary
     * payloads, so the header has the same four fields either way.
     */
    public static void write(MetaDataImpl metaData, DataOutput out) throws IOException {
        if (metaData == null) {
            out.writeInt(MetaDataImpl.getEventTypeId(EventType.DURATION_ONLY));
            out.writeInt(0);
            out.writeInt(0);
            out.writeBoolean(false);
        } else {
            out.writeInt(MetaDataImpl.getEventTypeId(metaData.getEventType()));
            out.writeInt(metaData.getAdditionalData().size());
            out.writeInt(metaData.getAdditionalControlObjectData().size());
            out.writeBoolean(metaData.isSecondaryPayloads());
        }
    }

    /**
     * Recordings before version 32 lack the flag, which leaves secondaryPayloads false.
     */
    public AdditionalDataInfo(DataInput in, int version) throws IOException {
        eventType = MetaDataImpl.getEventTypeById(in.readInt());
        dataLength = in.readInt();
        controlObjectDataLength = in.readInt();
        if (version >= 32)
            secondaryPayloads = in.readBoolean();
    }

    public boolean isSecondaryPayloads() {
        return secondaryPayloads;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getControlObjectDataLength() {
        return controlObjectDataLength;
    }

}
