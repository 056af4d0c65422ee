/*
 * Collects one description's payloads under a call-tree root of kind DESCRIPTION with id 0.
 * Secondary payloads are folded into one accumulator per matching description and type. The
 * matching accumulator is found by a linear scan of the existing payloads.
 */
package com.zendeno.core.calltree.async

import com.zendeno.agent.probe.payload.SecondaryPayloadInfo
import com.zendeno.core.calltree.Described
import com.zendeno.core.calltree.RootKind
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.PayloadInfo

class DescriptionTree(override val description: String) : PayloadCallTree(RootKind.DESCRIPTION, 0), Described {
    /**
     * Add a secondary payload value to the cumulative sum.
     */
    fun mergeSecondaryPayload(secondaryPayload: SecondaryPayloadInfo) {
        var cumulativePayload: PayloadInfo? = null
        for (existingPayload in payloads) {
            if (existingPayload.description == secondaryPayload.description
                && existingPayload.type == secondaryPayload.type
            ) {
                cumulativePayload = existingPayload
                break
            }
        }
        // With no match on both description and type, a fresh accumulator is built and added to
        // this tree before the merge below.
        if (cumulativePayload == null) {
            cumulativePayload = PayloadInfo(secondaryPayload.type, secondaryPayload.descriptor)
            addPayload(cumulativePayload)
        }
        cumulativePayload.merge(secondaryPayload)
    }
}
