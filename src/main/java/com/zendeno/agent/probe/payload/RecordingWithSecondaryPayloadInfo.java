/*
 * A recording payload that carries secondary payloads and a separate list of secondary events. The
 * payloads are aggregated in a map keyed by merged-payload equality, and the events are simply
 * appended. Both containers stay null until their first addition. Bulk payload adds and descriptor
 * collection lock the instance; single payload adds and event adds do not. clone gives the copy
 * its own map of cloned secondaries, so merging into the copy leaves this instance's entries
 * untouched.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.agent.probe.structures.Origin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordingWithSecondaryPayloadInfo extends BasePayloadInfo {
    private Map secondaryPayloads;
    private List secondaryEvents;

    public RecordingWithSecondaryPayloadInfo(String description) {
        super(description);
    }

    /**
     * Without an origin, annotation data is filled in through AnnotationHandler.fillAnnotationInfo
     * with true. With an origin, the call-tree id and thread manager are copied from it.
     */
    public RecordingWithSecondaryPayloadInfo(String description, Origin origin) {
        this(description);

        if (origin == null) {
            AnnotationHandler.fillAnnotationInfo(this, true);
        } else {
            setCallTreeId(origin.getCallTreeId());
            setThreadManagerId(origin.getThreadManager());
        }
    }

    public Collection getSecondaryPayloads() {
        return secondaryPayloads == null ? null : secondaryPayloads.keySet();
    }

    /**
     * Returns the live list, or null before any event is added or after discardEvents.
     */
    public List getSecondaryEvents() {
        return secondaryEvents;
    }

    public void discardEvents() {
        this.secondaryEvents = null;
    }

    /**
     * The argument itself becomes the stored key and value when no equal payload exists, so the
     * caller's object can be changed by later merges. An equal payload, meaning same description
     * and type, is merged into the stored one.
     */
    public void addSecondaryPayload(MergedPayloadInfo payloadInfo) {
        if (secondaryPayloads == null)
            secondaryPayloads = new HashMap(5);

        MergedPayloadInfo mapped = (MergedPayloadInfo) secondaryPayloads.get(payloadInfo);
        if (mapped == null) {
            secondaryPayloads.put(payloadInfo, payloadInfo);
        } else {
            mapped.merge(payloadInfo);
        }
    }

    public void addSecondaryEvent(SecondaryEvent secondaryEvent) {
        if (secondaryEvents == null)
            secondaryEvents = new ArrayList(5);
        secondaryEvents.add(secondaryEvent);
    }

    /**
     * The first bulk add copies toAdd into a new list, so later changes to toAdd do not reach this
     * payload. A null toAdd is ignored.
     */
    public void addSecondaryEvents(Collection toAdd) {
        if (toAdd != null) {
            if (secondaryEvents == null)
                secondaryEvents = new ArrayList(toAdd);
            else
                secondaryEvents.addAll(toAdd);
        }
    }

    public void addSecondaryPayloads(Collection toAdd) {
        if (toAdd != null) {
            synchronized (this) {
                for (Iterator it = toAdd.iterator(); it.hasNext();)
                    addSecondaryPayload((MergedPayloadInfo) it.next());
            }
        }
    }

    /**
     * Descriptors of this payload are added through the superclass first, then those of each
     * secondary payload into the same map.
     */
    public void addAllDescriptors(Map descriptors) {
        super.addAllDescriptors(descriptors);
        if (secondaryPayloads != null) {
            synchronized (this) {
                for (Iterator it = secondaryPayloads.keySet().iterator(); it.hasNext();) {
                    ((BasePayloadInfo) it.next()).addAllDescriptors(descriptors);
                }
            }
        }
    }

    /**
     * Each secondary is cloned and stored as both key and value, keeping the layout that
     * addSecondaryPayload relies on.
     */
    public Object clone() {
        RecordingWithSecondaryPayloadInfo that = (RecordingWithSecondaryPayloadInfo) super.clone();
        if (secondaryPayloads != null) {
            that.secondaryPayloads = new HashMap(secondaryPayloads.size());
            for (Iterator it = secondaryPayloads.keySet().iterator(); it.hasNext();) {
                BasePayloadInfo spi = (BasePayloadInfo) it.next();
                BasePayloadInfo secondaryPayloadInfo = (BasePayloadInfo) spi.clone();
                that.secondaryPayloads.put(secondaryPayloadInfo, secondaryPayloadInfo);
            }
        }
        return that;
    }

}
