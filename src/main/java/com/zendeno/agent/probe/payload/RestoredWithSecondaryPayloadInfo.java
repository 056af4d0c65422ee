/*
 * Secondary records are decoded with RestoredSecondaryPayloadInfo.read, so unlike the primary they
 * carry no pointer-size byte or thread-manager pointer. A shared list collects them. It stays null
 * when the first flag read is false, so getSecondaryPayloads returns null rather than an empty
 * collection. Each record ends in a boolean that decides whether another follows.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.DescriptorProvider;
import com.zendeno.agent.util.PointerDataInput;
import com.zendeno.agent.util.collection.LongToLongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Restored payload followed by a true-flagged list of secondary records, the counterpart of
 * BasePayloadInfo.save with secondary payloads.
 */
public class RestoredWithSecondaryPayloadInfo extends RestoredPayloadInfo {
    private List secondaryPayloads;

    public void restore(PointerDataInput pointerDataInput, LongToLongHashMap threadManagerMap, DescriptorProvider descriptorProvider, int recordingVersion) throws IOException {
        super.restore(pointerDataInput, threadManagerMap, descriptorProvider, recordingVersion);

        while (pointerDataInput.readBoolean()) {
            if (secondaryPayloads == null)
                secondaryPayloads = new ArrayList();
            RestoredSecondaryPayloadInfo payloadInfo = new RestoredSecondaryPayloadInfo();
            payloadInfo.read(pointerDataInput, descriptorProvider, recordingVersion);
            secondaryPayloads.add(payloadInfo);
        }
    }

    public Collection getSecondaryPayloads() {
        return secondaryPayloads;
    }
}
