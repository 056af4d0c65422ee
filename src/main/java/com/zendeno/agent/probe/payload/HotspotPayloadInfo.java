/*
 * Extends the merged payload with a settable requested call-tree id and a binary writer for one
 * recording index. writeData emits the primary record, then one true-prefixed record for each
 * secondary payload, and ends with false. It also adds every descriptor it writes to the caller's
 * set, so those descriptors can be written elsewhere.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class HotspotPayloadInfo extends MergedPayloadInfo {
    private long requestedCallTreeId;

    public HotspotPayloadInfo(BasePayloadInfo other) {
        super(other);
    }

    public long getRequestedCallTreeId() {
        return requestedCallTreeId;
    }

    public void setRequestedCallTreeId(long requestedCallTreeId) {
        this.requestedCallTreeId = requestedCallTreeId;
    }

    /**
     * The primary record is descriptor id, count, and the time for recordingIndex. A secondary
     * record puts its type in front of the same three fields. With no secondaries, only the
     * closing false follows the primary record.
     */
    public void writeData(DataOutputStream dos, int recordingIndex, Set descriptorSet) throws IOException {
        descriptorSet.add(descriptor);

        dos.writeInt(getDescriptor().getId());
        dos.writeInt(count);
        dos.writeLong(getTime(recordingIndex));

        Collection secondaryPayloads = getSecondaryPayloads();
        if (secondaryPayloads != null) {
            for (Iterator it = secondaryPayloads.iterator(); it.hasNext();) {
                BasePayloadInfo secondaryPayloadInfo = (BasePayloadInfo) it.next();
                dos.writeBoolean(true);
                dos.writeInt(secondaryPayloadInfo.getType());
                Descriptor secondaryDescriptor = secondaryPayloadInfo.getDescriptor();

                dos.writeInt(secondaryDescriptor.getId());
                dos.writeInt(secondaryPayloadInfo.getCount());
                dos.writeLong(secondaryPayloadInfo.getTime(recordingIndex));

                descriptorSet.add(secondaryDescriptor);
            }
        }
        dos.writeBoolean(false);
    }

    /**
     * Only a negative call-tree id counts, for example -1; zero and positive ids are not deferred.
     */
    public boolean isDeferred() {
        return getCallTreeId() < 0;
    }
}
