/*
 * Probe context rebuilt from saved snapshot data rather than filled during recording. load fills
 * the inherited control object, event, telemetry and tracking fields from a stream. Hotspot-only
 * payloads collect in a list that both load and addHotspotOnlyPayload append to.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.RestoredPayloadInfo;
import com.zendeno.agent.probe.payload.RestoredWithSecondaryPayloadInfo;
import com.zendeno.agent.probe.structures.AdditionalDataInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.agent.probe.structures.TrackingData;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.collection.CappedList;
import com.zendeno.agent.util.collection.LongToLongHashMap;
import com.zendeno.agent.util.collection.pcj.IntKeyOpenHashMap;
import com.zendeno.api.agent.probe.Probe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SnapshotProbeContextImpl extends ProbeContextImpl
{
    private List hotspotPayloads = new ArrayList();


    public SnapshotProbeContextImpl(Probe probe, int groupId)
    {
        super(probe, groupId);
    }


    public SnapshotProbeContextImpl()
    {
        super(null, Integer.MAX_VALUE);
    }


    public void addHotspotOnlyPayload(BasePayloadInfo payloadInfo)
    {
        this.hotspotPayloads.add(payloadInfo);
    }


    /**
     * The read order must match the writer exactly: header, open control objects, closed ones,
     * events, time start index, telemetry arrays, tracking data from version 32, then hotspot
     * payloads. Each list is a run of entries, each preceded by true and ended by false.
     */
    public void load(PointerDataInput in, LongToLongHashMap methodIdMap, DescriptorProvider descriptorProvider, int version)
            throws IOException
    {
        // Open and closed control objects and events are replaced on every load, but
        // previousTrackingData and hotspotPayloads are only added to, so a second load keeps the
        // first load's entries in them.
        openIdInfos = new IntKeyOpenHashMap();
        closedIdInfos = new CappedList();
        events = new ProbeEventCollection();

        // The header is read first because every later record is decoded with it.
        AdditionalDataInfo additionalData = new AdditionalDataInfo(in, version);

        while (in.readBoolean())
        {
            ControlObjectInfo info = new ControlObjectInfo();
            info.read(in, descriptorProvider, additionalData, version);
            openIdInfos.put(info.getId(), info);
        }
        while (in.readBoolean())
        {
            ControlObjectInfo info = new ControlObjectInfo();
            info.read(in, descriptorProvider, additionalData, version);
            closedIdInfos.add(info);
        }
        while (in.readBoolean())
        {
            BaseProbeEvent event = BaseProbeEvent.read(in, methodIdMap,
                    descriptorProvider, additionalData, version);
            events.add(event);
        }
        timeStartIndex = in.readInt();
        telemetryArrays = readIntArrays(in);

        // previous tracking data is only present from format version 32 on
        if (version >= 32)
        {
            while (in.readBoolean())
            {
                previousTrackingData.add(new TrackingData(in, version));
            }
        }

        while (in.readBoolean())
        {
            // The header's secondary-payloads flag picks the restored payload class for every
            // entry of this snapshot.
            RestoredPayloadInfo restoredPayloadInfo = additionalData.isSecondaryPayloads() ?
                new RestoredWithSecondaryPayloadInfo() : new RestoredPayloadInfo();
            restoredPayloadInfo.restore(in, methodIdMap, descriptorProvider, version);
            this.hotspotPayloads.add(restoredPayloadInfo);
        }
    }


    /**
     * The ControlObjectInfos of the control objects that were open.
     */
    public Collection getOpenControlObjects()
    {
        return openIdInfos.values();
    }


    public Collection getHotspotPayloads()
    {
        // Returns the internal list itself, so callers see later additions and can change it.
        return hotspotPayloads;
    }


    /**
     * The events read back, the open and close events first.
     */
    public ProbeEventCollection getEvents()
    {
        return events;
    }
}
