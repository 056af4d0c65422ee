package com.zendeno.core.structures;

import com.zendeno.agent.probe.payload.SecondaryPayloadInfo;
import com.zendeno.api.platform.descriptors.Descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A payload of a call tree node: its descriptor, the payload type of its probe, the count of the
 * calls and their times by thread status, and the secondary payloads recorded in those calls.
 */
public class PayloadInfo implements SecondaryPayloadInfo {
    private final int type;
    private final Descriptor descriptor;
    /**
     * Times indexed by the thread status flags of StatisticsData; 4 is the total.
     */
    private final long[] data = new long[5];
    private int count;
    private boolean deferred;
    private List<SecondaryPayloadInfo> secondaryPayloads;

    public PayloadInfo(int type, Descriptor descriptor) {
        this.type = type;
        this.descriptor = descriptor;
    }

    public int getType() {
        return type;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        // A payload without a descriptor has no description.
        return descriptor == null ? null : descriptor.getText();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTime(int threadStatus) {
        // A threadStatus outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return data[threadStatus];
    }

    /**
     * The times, filled in place by the reader.
     */
    public long[] getData() {
        // Returned itself, not a copy, so writes through it change this payload.
        return data;
    }

    /**
     * True for an operation that ran after the call that caused it.
     */
    public boolean isDeferred() {
        return deferred;
    }

    public void setDeferred() {
        // One-way: nothing here resets the flag.
        deferred = true;
    }

    /**
     * Null until the first secondary payload is added.
     */
    public Collection<SecondaryPayloadInfo> getSecondaryPayloads() {
        return secondaryPayloads;
    }

    public void addSecondaryPayload(SecondaryPayloadInfo payload) {
        if (secondaryPayloads == null)
            secondaryPayloads = new ArrayList<SecondaryPayloadInfo>(2);
        secondaryPayloads.add(payload);
    }

    /**
     * Adds the count and the times of the other payload.
     */
    public void merge(SecondaryPayloadInfo payload) {
        // Counts 3 and 5 give 8; each time slot adds the same way. The other's descriptor,
        // deferred flag and secondary payloads are not taken over, and its getTime must accept 0
        // to 4.
        count += payload.getCount();
        for (int i = 0; i < data.length; i++)
            data[i] += payload.getTime(i);
    }
}
