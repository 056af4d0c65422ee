/*
 * Describes a probe for the frontend. Chainable defining methods set names, the event type, custom
 * types, additional data, telemetries and sum groups, and getters expose them. write emits every
 * field to a DataOutputStream in a fixed order. read takes them back in that same order and
 * rebuilds the derived lookup maps, indexes and counters by replaying addTelemetry and
 * addSumGroup. Telemetries are kept in two parallel lists, the descriptors and the custom types of
 * each. When formatPayloadOperation is set, getType maps a payload description back to its custom
 * type through the operation name prefix.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.ProbeConfig;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.util.collection.pcj.IntKeyMap;
import com.zendeno.agent.util.collection.pcj.IntKeyOpenHashMap;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The meta data of a probe: its names, event types, telemetries and additional data. The agent
 * writes it to the frontend, which reads it back.
 */
public class MetaDataImpl extends ProbeMetaData implements ProbeConfig
{
    private String name;
    private boolean formatPayloadOperation;
    private boolean deferredOperations;
    private boolean secondaryPayloads;
    private EventType eventType = EventType.DURATION_ONLY;
    private String openTypeName;
    private String closeTypeName;
    /**
     * The custom type arrays start empty rather than null, so write emits a zero count when no
     * setter was called; customTypeNames is indexed by custom type id.
     */
    private String[] customTypeNames = new String[0];
    private String[] customOpenTypeNames = new String[0];
    private int[] customColors = new int[0];
    /**
     * Both additional data lists hold AdditionalDataDescriptors in adding order, which is also the
     * order write emits and read restores.
     */
    private List additionalData = new ArrayList();
    private List additionalControlObjectData = new ArrayList();

    /**
     * TelemetryDescriptors in the order they are shown; the custom type ids of each in
     * telemetryTypes.
     */
    private List telemetries = new ArrayList();
    /**
     * Parallel to telemetries: element i is the int[] of custom types given with telemetry i, an
     * empty array for groups, custom and open control object telemetries.
     */
    private List telemetryTypes = new ArrayList();
    /**
     * Counts only telemetries with values, so after a group, a custom and a count telemetry it is
     * 2 and customTelemetryCount is 1.
     */
    private int telemetryCount;
    private int customTelemetryCount;
    /**
     * Custom type id to a List of the TelemetryDescriptors fed by that type, in adding order; a
     * type given to two telemetries appears in both lists.
     */
    private IntKeyMap customTypeToTelemetryDescriptors = new IntKeyOpenHashMap();

    /**
     * sumNames and sumGroupTypes are parallel, one element per addSumGroup call, so a group's
     * index is its position in both.
     */
    private List sumNames = new ArrayList();
    private List sumGroupTypes = new ArrayList();
    /**
     * Custom type id to the Integer index of its sum group; a type given to several groups keeps
     * only the last one.
     */
    private IntKeyMap customTypeToSumGroupIndex = new IntKeyOpenHashMap();

    /**
     * The probe id, which is the type of its payloads; set by the probe's context.
     */
    private int payloadType;

    /**
     * Used before read, which sets every field from the stream.
     */
    public MetaDataImpl()
    {
    }

    public MetaDataImpl(String name)
    {
        this.name = name;
    }

    /**
     * The id is the enum ordinal, so the written data depends on the declaration order of
     * EventType; getEventTypeById is the inverse.
     */
    public static int getEventTypeId(EventType eventType)
    {
        return eventType.ordinal();
    }

    public static EventType getEventTypeById(int id)
    {
        // An id outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException, which is
        // why read checks the range first.
        return EventType.values()[id];
    }

    //--------------------------------------------------------------------------------------
    // Defining
    //--------------------------------------------------------------------------------------

    public MetaDataImpl openTypeName(String openTypeName)
    {
        this.openTypeName = openTypeName;
        return this;
    }

    public MetaDataImpl closeTypeName(String closeTypeName)
    {
        this.closeTypeName = closeTypeName;
        return this;
    }

    /**
     * The names of the custom event types, indexed by the type.
     */
    public MetaDataImpl customTypeNames(String[] customTypeNames)
    {
        this.customTypeNames = customTypeNames;
        return this;
    }

    public MetaDataImpl customOpenTypeNames(String[] customOpenTypeNames)
    {
        this.customOpenTypeNames = customOpenTypeNames;
        return this;
    }

    public MetaDataImpl customColors(int[] customColors)
    {
        this.customColors = customColors;
        return this;
    }

    public MetaDataImpl eventType(EventType eventType)
    {
        this.eventType = eventType;
        return this;
    }

    /**
     * Payload descriptions start with the operation name of their custom type, see
     * getOperationName.
     */
    public MetaDataImpl formatPayloadOperation(boolean formatPayloadOperation)
    {
        this.formatPayloadOperation = formatPayloadOperation;
        return this;
    }

    public MetaDataImpl deferredOperations(boolean deferredOperations)
    {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public MetaDataImpl secondaryPayloads(boolean secondaryPayloads)
    {
        this.secondaryPayloads = secondaryPayloads;
        return this;
    }

    public MetaDataImpl addAdditionalData(String name, DataType dataType, boolean nested)
    {
        additionalData.add(new AdditionalDataDescriptor(name, dataType, nested));
        return this;
    }

    public MetaDataImpl addAdditionalControlObjectData(String name, DataType dataType, boolean nested)
    {
        additionalControlObjectData.add(new AdditionalDataDescriptor(name, dataType, nested));
        return this;
    }

    /**
     * The events of the given custom types are summed in a group of their control object.
     */
    public MetaDataImpl addSumGroup(String name, int[] customTypes)
    {
        for (int i = 0; i < customTypes.length; i++)
        {
            // The index is sumNames.size() before the name is appended: addSumGroup("a", {1, 2})
            // then addSumGroup("b", {2}) maps 1 to 0, and 2 first to 0, then to 1.
            customTypeToSumGroupIndex.put(customTypes[i], Integer.valueOf(sumNames.size()));
        }
        sumNames.add(name);
        sumGroupTypes.add(customTypes);
        return this;
    }

    public MetaDataImpl startTelemetryGroup(String name)
    {
        // A plain group: not stacked, empty id and no sparkline.
        return startTelemetryGroup(name, false, "", false);
    }

    /**
     * Starts a group of the telemetries added next; the group itself has no values.
     */
    public MetaDataImpl startTelemetryGroup(String name, boolean stacked, String id, boolean sparkline)
    {
        // Index -1 marks a group start; addTelemetry keeps it and does not advance telemetryCount.
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_GROUP_START, -1, name, Unit.PLAIN, 1, id,
            sparkline, stacked), new int[0]);
    }

    /**
     * A telemetry whose values the probe fills, see TelemetryProbe.
     */
    public MetaDataImpl addCustomTelemetry(String name, Unit unit, float factor, String id, boolean sparkline)
    {
        // The index passed here is the current telemetryCount, which addTelemetry assigns again
        // before counting up.
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_CUSTOM, telemetryCount, name, unit,
            factor, id, sparkline), new int[0]);
    }

    /**
     * The count of the events of the given custom types per sample.
     */
    public MetaDataImpl addCountTelemetry(String name, int[] customTypes, String id, boolean sparkline)
    {
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_COUNT, telemetryCount, name, Unit.PLAIN, 1,
            id, sparkline), customTypes);
    }

    /**
     * The summed throughput of the events of the given custom types per sample.
     */
    public MetaDataImpl addThroughputTelemetry(String name, int[] customTypes, String id, boolean sparkline)
    {
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_THROUGHPUT, telemetryCount, name,
            Unit.BYTES, 1, id, sparkline), customTypes);
    }

    /**
     * The average duration of the events of the given custom types per sample.
     */
    public MetaDataImpl addAverageDurationTelemetry(String name, int[] customTypes, String id, boolean sparkline)
    {
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_AVERAGE_DURATION, telemetryCount, name,
            Unit.MICROSECONDS, 1, id, sparkline), customTypes);
    }

    /**
     * The count of the open control objects at each sample.
     */
    public MetaDataImpl addOpenControlObjectTelemetry(String name, String id, boolean sparkline)
    {
        return addTelemetry(new TelemetryDescriptor(TelemetryDescriptor.TYPE_OPEN_CONTROL_OBJECTS, telemetryCount, name,
            Unit.PLAIN, 1, id, sparkline), new int[0]);
    }

    private MetaDataImpl addTelemetry(TelemetryDescriptor descriptor, int[] customTypes)
    {
        // Telemetries with values get consecutive indexes from 0, skipping groups: a group, a
        // custom and a count telemetry get -1, 0 and 1.
        if (descriptor.getType() != TelemetryDescriptor.TYPE_GROUP_START)
        {
            descriptor.index = telemetryCount++;
        }
        if (descriptor.getType() == TelemetryDescriptor.TYPE_CUSTOM)
        {
            customTelemetryCount++;
        }
        // An empty custom type array adds nothing to the lookup map.
        for (int i = 0; i < customTypes.length; i++)
        {
            List descriptors = (List) customTypeToTelemetryDescriptors.get(customTypes[i]);
            if (descriptors == null)
            {
                descriptors = new ArrayList();
                customTypeToTelemetryDescriptors.put(customTypes[i], descriptors);
            }
            descriptors.add(descriptor);
        }
        // Appending to both lists in one call keeps telemetries and telemetryTypes aligned by
        // index, which write depends on.
        telemetries.add(descriptor);
        telemetryTypes.add(customTypes);
        return this;
    }

    public void setPayloadType(int payloadType)
    {
        this.payloadType = payloadType;
    }

    //--------------------------------------------------------------------------------------
    // Reading
    //--------------------------------------------------------------------------------------

    public String getName()
    {
        return name;
    }

    public boolean isFormatPayloadOperation()
    {
        return formatPayloadOperation;
    }

    public boolean isDeferredOperations()
    {
        return deferredOperations;
    }

    /**
     * The deferred operations that the agent's probes record run in the thread that caused them.
     */
    public boolean isAsync()
    {
        return false;
    }

    public boolean isSecondaryPayloads()
    {
        return secondaryPayloads;
    }

    public int getPayloadType()
    {
        return payloadType;
    }

    public EventType getEventType()
    {
        return eventType;
    }

    public String getOpenTypeName()
    {
        return openTypeName;
    }

    public String getCloseTypeName()
    {
        return closeTypeName;
    }

    public String[] getCustomTypeNames()
    {
        return customTypeNames;
    }

    public String[] getCustomOpenTypeNames()
    {
        return customOpenTypeNames;
    }

    public int[] getCustomColors()
    {
        return customColors;
    }

    public List getAdditionalData()
    {
        return additionalData;
    }

    public List getAdditionalControlObjectData()
    {
        return additionalControlObjectData;
    }

    /**
     * The open events, with the additional data that the events carry.
     */
    public List getSpecialEventMetaData()
    {
        List result = new ArrayList();
        // The EventMetaData wraps this same additionalData list, so later additions show through
        // it.
        result.add(new EventMetaData(additionalData));
        return result;
    }

    public String[] getSumNames()
    {
        // A new array on each call, in group index order.
        return (String[]) sumNames.toArray(new String[sumNames.size()]);
    }

    public IntKeyMap getCustomTypeToSumGroupIndex()
    {
        return customTypeToSumGroupIndex;
    }

    public IntKeyMap getCustomTypeToTelemetryDescriptors()
    {
        return customTypeToTelemetryDescriptors;
    }

    public List getTelemetries()
    {
        return telemetries;
    }

    /**
     * The count of the telemetries with values, the groups not counted.
     */
    public int getTelemetryCount()
    {
        return telemetryCount;
    }

    public int getCustomTelemetryCount()
    {
        return customTelemetryCount;
    }

    /**
     * Hotspots can be tracked for probes with payloads, control objects for probes that show them.
     */
    public List getTrackableObjects()
    {
        List objectTypes = new ArrayList();
        // payload and controlObjectView are flags of the ProbeMetaData superclass; with neither
        // set, the list is empty.
        if (payload)
        {
            objectTypes.add(ProbeObjectType.HOTSPOT);
        }
        if (controlObjectView)
        {
            objectTypes.add(ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);
            objectTypes.add(ProbeObjectType.CONTROL_OBJECT_FROM_ID);
        }
        return objectTypes;
    }

    /**
     * The operation name of a custom type prefixes the payload descriptions of that type.
     */
    public String getOperationName(int customType)
    {
        // customType must lie within customTypeNames, or ArrayIndexOutOfBoundsException is thrown;
        // with names {"read", "write"}, type 1 gives "write: ".
        return customTypeNames[customType] + ": ";
    }

    /**
     * @return the custom type whose operation name the description starts with, -1 for none
     */
    public int getType(String description)
    {
        if (formatPayloadOperation && description != null)
        {
            // The first matching type in index order wins: with names {"read", "write"}, "write:
            // 42 bytes" fails "read: ", matches "write: " and returns 1.
            for (int i = 0; i < customTypeNames.length; i++)
            {
                if (description.startsWith(getOperationName(i)))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    //--------------------------------------------------------------------------------------
    // Writing and reading
    //--------------------------------------------------------------------------------------

    public void write(DataOutputStream out) throws IOException
    {
        // name gets no presence flag, unlike description and the open and close type names, so it
        // must be set before writing.
        out.writeUTF(name);
        writeString(out, description);
        // Nine flags in a fixed order, which read takes back one by one; a new flag has to go in
        // the same position in both methods.
        boolean[] flags = {payload, events, telemetry, controlObjectView, recordOnStartup, annotatePayloads,
            formatPayloadOperation, deferredOperations, secondaryPayloads};
        for (int i = 0; i < flags.length; i++)
        {
            out.writeBoolean(flags[i]);
        }
        out.writeInt(getEventTypeId(eventType));
        out.writeInt(payloadType);
        writeString(out, openTypeName);
        writeString(out, closeTypeName);
        writeStrings(out, customTypeNames);
        writeStrings(out, customOpenTypeNames);
        writeInts(out, customColors);
        writeAdditionalData(out, additionalData);
        writeAdditionalData(out, additionalControlObjectData);
        // This count includes group starts, unlike telemetryCount.
        out.writeInt(telemetries.size());
        for (int i = 0; i < telemetries.size(); i++)
        {
            ((TelemetryDescriptor) telemetries.get(i)).write(out);
            // Each descriptor is followed by its element of telemetryTypes, since the two lists
            // share indexes.
            writeInts(out, (int[]) telemetryTypes.get(i));
        }
        out.writeInt(sumNames.size());
        for (int i = 0; i < sumNames.size(); i++)
        {
            out.writeUTF((String) sumNames.get(i));
            writeInts(out, (int[]) sumGroupTypes.get(i));
        }
    }

    /**
     * Reads what write wrote.
     *
     * @param probeName the name under which the probe is known
     */
    public void read(DataInputStream in, String probeName, int version) throws IOException
    {
        // read expects a new instance: telemetries and sum groups are appended through
        // addTelemetry and addSumGroup, so any already present would stay alongside the ones read.
        name = in.readUTF();
        description = readString(in);
        payload = in.readBoolean();
        events = in.readBoolean();
        telemetry = in.readBoolean();
        controlObjectView = in.readBoolean();
        recordOnStartup = in.readBoolean();
        annotatePayloads = in.readBoolean();
        formatPayloadOperation = in.readBoolean();
        deferredOperations = in.readBoolean();
        secondaryPayloads = in.readBoolean();
        int eventTypeId = in.readInt();
        // A bad id gives an IOException naming probeName, instead of an array index error from
        // getEventTypeById.
        if (eventTypeId < 0 || eventTypeId >= EventType.values().length)
        {
            throw new IOException("unknown event type " + eventTypeId + " of probe " + probeName);
        }
        eventType = getEventTypeById(eventTypeId);
        payloadType = in.readInt();
        openTypeName = readString(in);
        closeTypeName = readString(in);
        customTypeNames = readStrings(in);
        customOpenTypeNames = readStrings(in);
        customColors = readInts(in);
        // version is only passed on to the descriptor readers; the layout read here does not vary
        // with it.
        additionalData = readAdditionalData(in, version);
        additionalControlObjectData = readAdditionalData(in, version);
        for (int i = in.readInt(); i > 0; i--)
        {
            // Replaying addTelemetry rebuilds telemetryTypes, the lookup map and both counters,
            // and reassigns the indexes from the order read.
            addTelemetry(TelemetryDescriptor.read(in, version), readInts(in));
        }
        for (int i = in.readInt(); i > 0; i--)
        {
            // Replaying addSumGroup rebuilds customTypeToSumGroupIndex with the same rule that the
            // last group wins.
            addSumGroup(in.readUTF(), readInts(in));
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        // The flag before the string lets null round-trip: readString returns null when the flag
        // is false.
        out.writeBoolean(s != null);
        if (s != null)
        {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeStrings(DataOutputStream out, String[] strings) throws IOException
    {
        // A count comes first, then each element; the elements go through writeUTF, so none may be
        // null.
        out.writeInt(strings.length);
        for (int i = 0; i < strings.length; i++)
        {
            out.writeUTF(strings[i]);
        }
    }

    private static String[] readStrings(DataInputStream in) throws IOException
    {
        // The array size comes from the count that writeStrings put first, just as readInts uses
        // the count from writeInts.
        String[] strings = new String[in.readInt()];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    private static void writeInts(DataOutputStream out, int[] ints) throws IOException
    {
        out.writeInt(ints.length);
        for (int i = 0; i < ints.length; i++)
        {
            out.writeInt(ints[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        int[] ints = new int[in.readInt()];
        for (int i = 0; i < ints.length; i++)
        {
            ints[i] = in.readInt();
        }
        return ints;
    }

    private static void writeAdditionalData(DataOutputStream out, List descriptors) throws IOException
    {
        out.writeInt(descriptors.size());
        for (int i = 0; i < descriptors.size(); i++)
        {
            ((AdditionalDataDescriptor) descriptors.get(i)).write(out);
        }
    }

    private static List readAdditionalData(DataInputStream in, int version) throws IOException
    {
        List descriptors = new ArrayList();
        for (int i = in.readInt(); i > 0; i--)
        {
            descriptors.add(AdditionalDataDescriptor.read(in, version));
        }
        return descriptors;
    }
}
