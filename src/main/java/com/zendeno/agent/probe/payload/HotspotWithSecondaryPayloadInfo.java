/*
 * A hotspot payload that also gathers secondary payloads. Each merge first merges the primary data
 * through the superclass, then folds the source's secondaries into a map keyed by payload
 * equality. A secondary seen for the first time is stored as a clone, so later merges change the
 * copy rather than the caller's object. A repeated secondary is merged into the stored entry.
 */
package com.zendeno.agent.probe.payload;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HotspotWithSecondaryPayloadInfo extends HotspotPayloadInfo {
    /**
     * The superclass constructor calls merge, so the other payload's secondaries land here during
     * construction. Because this field has no initializer, that early assignment is kept.
     */
    private Map secondaryPayloads;

    public HotspotWithSecondaryPayloadInfo(BasePayloadInfo other) {
        super(other);
    }

    public Collection getSecondaryPayloads() {
        // Keys are also the values, so the key set is the full set of entries. It is null until
        // the first secondary arrives.
        return secondaryPayloads == null ? null : secondaryPayloads.keySet();
    }

    private void addSecondaryPayload(BasePayloadInfo payloadInfo) {
        if (secondaryPayloads == null)
            secondaryPayloads = new HashMap(5);

        BasePayloadInfo mapped = (BasePayloadInfo) secondaryPayloads.get(payloadInfo);
        if (mapped == null) {
            Object clone = payloadInfo.clone();
            secondaryPayloads.put(clone, clone);
        } else {
            mapped.merge(payloadInfo);
        }
    }

    public void merge(BasePayloadInfo payloadInfo) {
        super.merge(payloadInfo);
        addPayloadInfos(payloadInfo);
    }

    private void addPayloadInfos(BasePayloadInfo payloadInfo) {
        if (payloadInfo.getSecondaryPayloads() != null) {
            for (Iterator it = payloadInfo.getSecondaryPayloads().iterator(); it.hasNext();) {
                BasePayloadInfo secondaryPayloadInfo = (BasePayloadInfo) it.next();
                addSecondaryPayload(secondaryPayloadInfo);
            }
        }
    }

}
