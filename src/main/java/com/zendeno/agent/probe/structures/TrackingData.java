/*
 * Collects the values of one tracked probe or hotspot during each time slot and stores one
 * averaged or summed sample per slot, so the whole series can be serialized. trackHotspot and
 * trackEvent add into the currentValue and currentCount accumulators. doSampling closes a slot: it
 * appends one entry to every list in data and zeroes the accumulators. write emits the id, the
 * tracking info, the start index and the sample lists, and the stream constructor reads them back
 * in the same order. An instance built from a stream gets only the stored samples; its
 * accumulators stay null.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TrackingData {

    /**
     * Shared by all instances; the first constructor pre-increments it, so ids handed out in one
     * run start at 1 and go up by one per new TrackingData.
     */
    private static int nextId = 0;

    private TrackingInfo trackingInfo;
    /**
     * Written first by write and restored first by the stream constructor, so a reader can match
     * the record to the right tracker.
     */
    private int id;

    // only write the tracking info the first time during incremental writing
    private boolean infoWritten = false;

    /**
     * time index corresponding to the first slot if available, otherwise 0.
     */
    private int timeStartIndex;

    /**
     * sampled values, one list per tracked value.
     */
    private IntArrayList[] data;

    /**
     * values for the current time slot - transient, never written or read.
     */
    private int[] currentValue;

    // counts corresponding to values in currentValue - transient, never written or read.
    private int[] currentCount;

    public TrackingData(TrackingInfo trackingInfo, MetaDataImpl metaData) {
        id = ++nextId;
        this.trackingInfo = trackingInfo;
        // Picks how many values are tracked in parallel. A hotspot with TIMES gets four slots
        // (runnable, waiting, blocked, net I/O, in the order trackHotspot fills them). Any other
        // hotspot gets one count slot. Every other object type gets one slot per custom type name,
        // so three names give three parallel sample lists.
        if (trackingInfo.getObjectType() == ProbeObjectType.HOTSPOT) {
            if (trackingInfo.getValueType() == ProbeValueType.TIMES) {
                currentValue = new int[4];
            } else {
                currentValue = new int[1];
            }
        } else {
            currentValue = new int[metaData.getCustomTypeNames().length];
        }
        // currentCount and data are sized from currentValue, so index i means the same tracked
        // value in all three arrays.
        currentCount = new int[currentValue.length];
        data = new IntArrayList[currentValue.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = new IntArrayList();
        }
    }

    /**
     * Mirrors write: id, a flag for whether tracking info follows, the info itself, the start
     * index, then the sample arrays. When the flag is false, trackingInfo stays a freshly
     * constructed, unread TrackingInfo.
     */
    public TrackingData(DataInput in, int recordingVersion) throws IOException {
        id = in.readInt();
        trackingInfo = new TrackingInfo();
        if (in.readBoolean()) {
            trackingInfo.read(in, recordingVersion);
        }
        timeStartIndex = in.readInt();
        data = ProbeContextImpl.readIntArrays(in);
    }

    public void write(DataOutput out, boolean incremental) throws IOException {
        out.writeInt(id);
        // In incremental mode the info goes out only with the first write; later chunks carry a
        // false flag. A non-incremental write always includes it and also marks it as written.
        if (incremental && infoWritten) {
            out.writeBoolean(false);
        } else {
            infoWritten = true;
            out.writeBoolean(true);
            trackingInfo.write(out);
        }
        out.writeInt(timeStartIndex);
        ProbeContextImpl.writeIntArrays(out, data, incremental);
        // After an incremental chunk the start index is cleared, so the next chunk's value comes
        // from whatever doSampling sets.
        if (incremental) {
            timeStartIndex = 0;
        }
    }

    /**
     * Track info about a hotspot.
     */
    public void trackHotspot(BasePayloadInfo payloadInfo) {
        // For TIMES each of the four categories adds the payload count to its own counter, so
        // doSampling can average per call. For example, 300 runnable microseconds with count 3
        // later become a sample of 100.
        if (trackingInfo.getValueType() == ProbeValueType.TIMES) {
            currentValue[0] += (int) payloadInfo.getRunnableMicro();
            currentCount[0] += payloadInfo.getCount();
            currentValue[1] += (int) payloadInfo.getWaitingMicro();
            currentCount[1] += payloadInfo.getCount();
            currentValue[2] += (int) payloadInfo.getBlockedMicro();
            currentCount[2] += payloadInfo.getCount();
            currentValue[3] += (int) payloadInfo.getNetioMicro();
            currentCount[3] += payloadInfo.getCount();
        } else {
            // For non-TIMES hotspots only the invocation count is summed; currentCount stays zero
            // and goes unused.
            currentValue[0] += payloadInfo.getCount();
        }
    }

    /**
     * Track info about a probe event.
     */
    public void trackEvent(int trackedEventIndex, BaseProbeEvent probeEvent) {
        // trackedEventIndex must be below the number of tracked values. TIMES sums durations and
        // counts events for averaging, THROUGHPUT sums the event's throughput, and any other value
        // type counts one per event.
        if (trackingInfo.getValueType() == ProbeValueType.TIMES) {
            currentCount[trackedEventIndex]++;
            currentValue[trackedEventIndex] += (int) probeEvent.getDuration();
        } else if (trackingInfo.getValueType() == ProbeValueType.THROUGHPUT) {
            currentValue[trackedEventIndex] += probeEvent.getThroughput();
        } else {
            currentValue[trackedEventIndex]++;
        }
    }

    public void doSampling(int currentTimeIndex) {
        // All lists grow together, so checking the first list is enough. An empty list means this
        // is the first stored slot, and its time index is recorded.
        if (data[0].size() == 0) {
            timeStartIndex = currentTimeIndex;
        }

        for (int i = 0; i < currentValue.length; i++) {
            // TIMES stores the integer mean for the slot, or 0 when nothing was counted. For
            // example, 250 over 2 counts stores 125. Other types store the raw sum. Both paths
            // reset the accumulators for the next slot.
            if (trackingInfo.getValueType() == ProbeValueType.TIMES) {
                if (currentCount[i] > 0) {
                    data[i].add(currentValue[i] / currentCount[i]);
                } else {
                    data[i].add(0);
                }
                currentValue[i] = 0;
                currentCount[i] = 0;
            } else {
                data[i].add(currentValue[i]);
                currentValue[i] = 0;
            }
        }
    }
}
