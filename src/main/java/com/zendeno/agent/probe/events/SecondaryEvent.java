/*
 * Secondary event attached to a primary duration event. The startTime field is reused to hold the
 * payload type: getStartTime reports 0, and getPayloadType narrows the stored value back to int.
 * One constructor fills the fields from a payload info. The other reads its own type byte and then
 * the shared readInstance layout, which write produces with the payload type in the start time
 * position.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.AdditionalDataInfo;
import com.zendeno.agent.util.collection.LongToLongHashMap;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryEvent extends BaseProbeEvent implements SecondaryProbeEvent {
    public SecondaryEvent(int localType, BasePayloadInfo basePayloadInfo) {
        super(localType);
        // the start time field holds the payload type
        this.startTime = basePayloadInfo.getType();
        this.callTreeId = (int) basePayloadInfo.getCallTreeId();
        this.threadId = basePayloadInfo.getThreadManagerId();
        this.duration = basePayloadInfo.getTime(4);
        descriptor = basePayloadInfo.getDescriptor();
    }

    public SecondaryEvent(DataInput in, LongToLongHashMap threadIdToThreadManagerIdMap,
            DescriptorProvider descriptorProvider, AdditionalDataInfo additionalDataInfo, int agentProtocolVersion)
            throws IOException {
        // The type byte is read here because this constructor replaces read() for secondaries; it
        // mirrors write, which emits the type first.
        type = in.readByte();
        readInstance(in, threadIdToThreadManagerIdMap, descriptorProvider, additionalDataInfo, agentProtocolVersion);
    }

    public int getPayloadType() {
        // Narrows the long back to int; this matches the value the payload info constructor stored
        // from getType().
        return (int) startTime;
    }

    /**
     * Hides the payload type stored in the field. compareTo and write use the field directly, so
     * they still see the payload type.
     */
    public long getStartTime() {
        return 0;
    }

    public int getControlObjectId() {
        // Always 0; the base setControlObjectId is a no-op, so any id read from a stream is
        // discarded.
        return 0;
    }

    public String toString() {
        return "SecondaryEvent{" +
                "payloadType=" + getPayloadType() +
                ", type=" + type +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", duration=" + duration +
                '}';
    }
}
