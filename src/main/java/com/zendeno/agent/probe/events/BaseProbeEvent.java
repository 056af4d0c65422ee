/*
 * Holds the common fields of a probe event (descriptor, call tree id, thread id, start time and
 * duration) and moves them to and from a binary stream. Control object id, throughput, additional
 * data and secondary events go through hook methods that do nothing here, so each value is kept
 * only by a subclass that overrides the matching hook. read uses create to pick a concrete
 * subclass from the leading type byte, then readInstance reads fields in the same order that write
 * emits them. Additional data is a list of tagged values that ends with a 0 byte. Events sort by
 * start time.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.agent.probe.structures.AdditionalDataInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collection.LongToLongHashMap;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeEvent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * objects that are not probe events.
 */
public abstract class BaseProbeEvent implements com.zendeno.agent.probe.events.ProbeEvent, Comparable {
    /**
     * Types below CUSTOM_TYPE_OFFSET are predefined: 0 is the default, 1 open, 2 close and 3
     * inactive.
     */
    public static final int DEFAULT_TYPE = 0;
    public static final int OPEN_TYPE = 1;
    public static final int CLOSE_TYPE = 2;
    public static final int INACTIVE_TYPE = 3;
    public static final int CUSTOM_TYPE_OFFSET = 10;

    protected int type = DEFAULT_TYPE;
    protected Descriptor descriptor;
    protected int callTreeId;
    protected long threadId;
    protected long startTime;
    protected long duration;

    protected BaseProbeEvent() {
    }

    protected BaseProbeEvent(int type) {
        this.type = type;
    }

    /**
     * Looks up the descriptor for the text through AnnotationHandler and returns this, so calls
     * can be chained.
     */
    public BaseProbeEvent description(String description) {
        descriptor = AnnotationHandler.getDescriptor(description);
        return this;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * @return the call tree id without the deferred marker, i.e. its absolute value
     */
    public int getCallTreeId() {
        return callTreeId < 0 ? -callTreeId : callTreeId;
    }

    /**
     * A negative call tree id marks the event as deferred.
     *
     * @return {@code true} if the event is deferred
     */
    public boolean isDeferred() {
        return callTreeId < 0;
    }

    /**
     * Stores the value as given, so passing a negated id (for example -7) marks the event deferred
     * while getCallTreeId still reports 7.
     */
    public void setCallTreeId(int callTreeId) {
        this.callTreeId = callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * @return the additional data associated with this event or {@code null}
     */
    public Object[] getAdditionalData() {
        // The base class stores no additional data; only subclasses that keep an array return
        // non-null.
        return null;
    }

    /**
     * @return this
     */
    public ProbeEvent additionalData(Object[] additionalData) {
        // Discards the argument here, so readInstance can call it for every event and the decoded
        // values are kept only by subclasses that store them.
        return this;
    }

    /**
     * @return the throughput or 0 for an event that doesn't measure throughput
     */
    public int getThroughput() {
        return 0;
    }

    /**
     * @return this
     */
    public BaseProbeEvent throughput(int throughput) {
        // Discards the value here; only throughput subclasses keep it, so getThroughput still
        // returns 0 after readInstance for other events.
        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * No-op in the base class; readInstance still reads the int, which keeps the stream position
     * right even when the id is thrown away.
     */
    public void setControlObjectId(int controlObjectId) {
    }

    public SecondaryEvent[] getSecondaryEvents() {
        return null;
    }

    /**
     * @return this
     */
    public BaseProbeEvent secondaryEvents(SecondaryEvent[] secondaryEvents) {
        return this;
    }

    protected void readInstance(DataInput in, LongToLongHashMap threadIdMap, DescriptorProvider descriptorProvider,
            AdditionalDataInfo additionalDataInfo, int agentProtocolVersion) throws IOException {
        // Resolves the descriptor through the provider from the int id; write sends 0 when the
        // event has no descriptor.
        descriptor = descriptorProvider.getDescriptor(in.readInt());

        setControlObjectId(in.readInt());
        // Read raw, so a negative value keeps its deferred marker.
        callTreeId = in.readInt();

        // The byte gives the width of the thread id: 4 reads an int and 8 reads a long; any other
        // value reads no id bytes and leaves threadId unchanged.
        int b = in.readByte();
        if (b == 4) {
            threadId = in.readInt();
        } else if (b == 8) {
            threadId = in.readLong();
        }

        // When a map is given, the raw thread id from the stream is replaced by the value the map
        // holds for it.
        if (threadIdMap != null) {
            threadId = threadIdMap.get(threadId);
        }

        startTime = in.readLong();
        duration = in.readLong();
        throughput(in.readInt());
        // The additional data array is sized from the data length in the info, and
        // readAdditionalData returns null when the list is empty.
        additionalData(readAdditionalData(in, additionalDataInfo.getDataLength()));

        // Secondary events are present only from protocol version 32 on. Each SecondaryEvent reads
        // its own type byte and then runs this same method, so nested secondaries are read
        // recursively. A count of 0 leaves the secondary events unset.
        if (agentProtocolVersion >= 32) {
            int len = in.readInt();
            if (len > 0) {
                List secondaryList = new ArrayList();
                for (int i = 0; i < len; i++) {
                    secondaryList.add(new SecondaryEvent(in, threadIdMap, descriptorProvider, additionalDataInfo,
                            agentProtocolVersion));
                }
                SecondaryEvent[] secondary = (SecondaryEvent[]) secondaryList.toArray(new SecondaryEvent[secondaryList.size()]);
                secondaryEvents(secondary);
            }
        }
    }

    public static BaseProbeEvent read(DataInput in, LongToLongHashMap threadIdMap, DescriptorProvider descriptorProvider,
            AdditionalDataInfo additionalDataInfo, int agentProtocolVersion) throws IOException {
        // The first byte is the event type. Because allowMultiple is false, read never builds the
        // Linked variants.
        BaseProbeEvent result = create(in.readByte(), additionalDataInfo.isSecondaryPayloads(),
                additionalDataInfo.getEventType(), false);
        result.readInstance(in, threadIdMap, descriptorProvider, additionalDataInfo, agentProtocolVersion);
        return result;
    }

    /**
     * Maps the event type and flags to a concrete class. Secondary data is allowed only with
     * DURATION_ONLY, and allowMultiple selects the Linked subclass. For example, THROUGHPUT with
     * allowMultiple true gives a LinkedThroughputEvent, and THROUGHPUT with withSecondary true
     * throws.
     */
    public static BaseProbeEvent create(int type, boolean withSecondary, EventType eventType, boolean allowMultiple) {
        BaseProbeEvent result;
        if (eventType == EventType.DURATION_ONLY) {
            if (withSecondary) {
                result = allowMultiple ? new LinkedDurationWithSecondaryEvent(type) :
                                         new DurationWithSecondaryEvent(type);
            } else {
                result = allowMultiple ? new LinkedDurationEvent(type) : new DurationEvent(type);
            }
        } else if (eventType == EventType.THROUGHPUT) {
            if (withSecondary) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            result = allowMultiple ? new LinkedThroughputEvent(type) : new ThroughputEvent(type);
        } else if (eventType == EventType.FLEXIBLE) {
            if (withSecondary) {
                throw new IllegalArgumentException("only duration events with secondary data");
            }
            result = allowMultiple ? new LinkedFlexibleEvent(type) : new FlexibleEvent(type);
        } else {
            throw new IllegalArgumentException("unknown type " + eventType);
        }
        return result;
    }

    public void write(DataOutput out, byte[] marshalledThreadManagerId, MetaDataImpl metaData,
            Set descriptorsToDefineRemotely) throws IOException {
        // The type byte comes first so that read can choose the subclass before readInstance
        // consumes the rest.
        out.writeByte(type);

        out.writeInt(descriptor == null ? 0 : descriptor.getId());
        // Descriptors not yet marked as transferred are collected for the caller, and the Set
        // keeps each one only once.
        if (descriptorsToDefineRemotely != null && descriptor != null && !descriptor.isTransferred()) {
            descriptorsToDefineRemotely.add(descriptor);
        }

        out.writeInt(getControlObjectId());
        out.writeInt(callTreeId);
        // getSnapshotId gives the number of bytes of the marshalled id to send. That count is
        // written as a length byte ahead of the bytes, and the reader uses it to choose an int or
        // a long.
        if (marshalledThreadManagerId != null) {
            int len = AnnotationHandler.getSnapshotId(marshalledThreadManagerId, threadId);
            out.write(len);
            out.write(marshalledThreadManagerId, 0, len);
        } else {
            out.write(8);
            out.writeLong(threadId);
        }
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(getThroughput());

        // With no metadata, no value entries are written, but writeAdditionalData still emits the
        // 0 end marker.
        writeAdditionalData(out, metaData == null ? null : metaData.getAdditionalData(), getAdditionalData());

        SecondaryEvent[] secondaryEvents = getSecondaryEvents();
        // A count is written in every case, 0 when there are no secondaries.
        if (secondaryEvents == null) {
            out.writeInt(0);
        } else {
            out.writeInt(secondaryEvents.length);
            for (int i = 0; i < secondaryEvents.length; i++) {
                secondaryEvents[i].write(out, marshalledThreadManagerId, metaData, descriptorsToDefineRemotely);
            }
        }
    }

    /**
     * Writes one tagged entry for each descriptor position, in descriptor order. A missing value,
     * or one whose class does not match the declared type, is written as tag 1 with no payload so
     * later positions stay aligned. For example, descriptors [INT, STRING] with data [42] give the
     * INT tag and 42, then tag 1, then the 0 end marker.
     */
    public static void writeAdditionalData(DataOutput out, List additionalDataToSend, Object[] additionalData)
            throws IOException {
        if (additionalDataToSend != null && additionalData != null) {
            for (int i = 0; i < additionalDataToSend.size(); i++) {
                AdditionalDataDescriptor additionalDataDescriptor = (AdditionalDataDescriptor) additionalDataToSend.get(i);
                DataType dataType = additionalDataDescriptor.getDataType();

                Object value = null;
                if (additionalData.length > i) {
                    value = additionalData[i];
                }

                // Object, string and interned string values are all sent as their toString() text.
                if (((dataType == DataType.OBJECT || dataType == DataType.STRING || dataType == DataType.INTERNED_STRING) &&
                        value != null)) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));

                    String s;
                    try {
                        // Any Throwable from a user object's toString() is caught so that one bad
                        // value cannot abort the whole write.
                        s = value.toString();
                    } catch (Throwable ex) {
                        // toString() failed, send a marker text instead
                        s = "[exception in toString()]";
                    }

                    // limit strings to 10000 characters
                    if (s != null && s.length() > 10000) {
                        s = s.substring(0, 10000);
                    }

                    if (s != null) {
                        out.writeUTF(s);
                    }
                } else if (dataType == DataType.BOOLEAN && value instanceof Boolean) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));
                    out.writeBoolean(((Boolean) value).booleanValue());
                } else if (dataType == DataType.INT && value instanceof Integer) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));
                    out.writeInt(((Integer) value).intValue());
                } else if (dataType == DataType.LONG && value instanceof Long) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));
                    out.writeLong(((Long) value).longValue());
                } else if (dataType == DataType.FLOAT && value instanceof Float) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));
                    out.writeFloat(((Float) value).floatValue());
                } else if (dataType == DataType.DOUBLE && value instanceof Double) {
                    out.writeByte(AdditionalDataDescriptor.getDataTypeId(dataType));
                    out.writeDouble(((Double) value).doubleValue());
                } else {
                    // no value
                    out.writeByte(1);
                }
            }
        }

        // end marker
        out.writeByte(0);
    }

    /**
     * Reads tagged values until a 0 tag. The array is created only when the first entry arrives,
     * so an empty list returns null. Tag 1, or any tag not listed, reads no payload and leaves a
     * null slot. For example, length 2 and the stream 6, an int, 1, 0 give an Integer followed by
     * null.
     */
    public static Object[] readAdditionalData(DataInput in, int additionalDataLength) throws IOException {
        Object[] additionalData = null;
        int dataType = in.readByte();
        int count = 0;
        // a data type of 0 ends the list
        while (dataType != 0) {
            if (additionalData == null) {
                additionalData = new Object[additionalDataLength];
            }

            Object value = null;
            if (dataType == 2 || dataType == 3) {
                value = in.readUTF();
            } else if (dataType == 4) {
                // Tag 4 marks an interned string, so equal values decoded here share a single
                // instance.
                value = in.readUTF().intern();
            } else if (dataType == 5) {
                value = Boolean.valueOf(in.readBoolean());
            } else if (dataType == 6) {
                value = Integer.valueOf(in.readInt());
            } else if (dataType == 7) {
                value = Long.valueOf(in.readLong());
            } else if (dataType == 8) {
                value = Float.valueOf(in.readFloat());
            } else if (dataType == 9) {
                value = Double.valueOf(in.readDouble());
            }

            // Entries beyond the declared length are still read, which keeps the stream position
            // right, but they are dropped.
            if (count < additionalData.length) {
                additionalData[count] = value;
            }

            count += 1;
            dataType = in.readByte();
        }
        return additionalData;
    }

    /**
     * Event types below {@link #CUSTOM_TYPE_OFFSET} have a predefined meaning.
     */
    public void setCustomType(byte type) {
        // Stores the byte widened to int, with no check against CUSTOM_TYPE_OFFSET.
        this.type = type;
    }

    public String toString() {
        return "BaseProbeEvent{" +
                "type=" + type +
                ", id=" + getControlObjectId() +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", startTime=" + startTime +
                ", duration=" + duration +
                ", throughput=" + getThroughput() +
                ", additionalData=" + Arrays.toString(getAdditionalData()) +
                ", secondary=" + Arrays.toString(getSecondaryEvents()) +
                '}';
    }

    public int compareTo(Object o) {
        // Returns only the sign of the start time difference; for example, 5 against 3 gives 1.
        long delta = startTime - ((BaseProbeEvent) o).startTime;
        return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
    }
}
