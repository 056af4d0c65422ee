package com.zendeno.agent.probe.snapshots;

import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The control objects of a probe that are open, such as the open connections of the JDBC probe, as
 * the open events that the probe recorded of them.
 */
public class OpenConnectionsData
{
    private final List<ProbeEvent> events = new ArrayList<ProbeEvent>();

    public OpenConnectionsData(SnapshotProbeContextImpl context)
    {
        // The ids of the open control objects go into a set, so each event is checked in constant
        // time.
        Set open = new HashSet();
        for (Iterator it = context.getOpenControlObjects().iterator(); it.hasNext();)
        {
            open.add(Integer.valueOf(((ControlObjectInfo) it.next()).getId()));
        }
        for (ProbeEventCollection.ProbeDataIterator it = context.getEvents().iterator(); it.hasNext();)
        {
            BaseProbeEvent event = it.next();
            // Keeps only open events, and only those of objects still open, in the order of the
            // context's events; the events are the context's own objects.
            if (event.getType() == BaseProbeEvent.OPEN_TYPE && open.contains(Integer.valueOf(event.getControlObjectId())))
            {
                events.add(event);
            }
        }
    }

    public List<ProbeEvent> getEvents()
    {
        return events;
    }
}
