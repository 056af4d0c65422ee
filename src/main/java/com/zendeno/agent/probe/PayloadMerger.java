/*
 * Combines payload records from one or more call trees, or from a flat hotspot collection, into
 * one collection, folding together entries whose wrappers are equal. Each public merge method
 * clears and refills one of two instance fields and returns that field, or the map's key-set view.
 * The result is therefore only valid until the next merge or clear on the same object. Multi-tree
 * and hotspot merges all pass through putInMap and createPayloadInfo.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.HotspotPayloadInfo;
import com.zendeno.agent.probe.payload.HotspotWithSecondaryPayloadInfo;
import com.zendeno.agent.probe.payload.MergedPayloadInfo;
import com.zendeno.agent.probe.structures.CallTreePayloadMapValue;
import com.zendeno.agent.util.collection.pcj.LongOpenHashSet;
import com.zendeno.agent.util.collection.pcj.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class PayloadMerger
{
    /**
     * Maps each merged wrapper to itself, so a lookup with a freshly built equal wrapper finds the
     * stored instance that accumulates the merge; its key set is what the merge methods return.
     */
    private HashMap requestedTreeDupMap = new HashMap();
    private ArrayList requestedTreeList = new ArrayList();


    /**
     * Collects every payload with a positive count from the listed trees; ids missing from the
     * map, or entries with a null infos array, add nothing.
     */
    public Collection mergeCallTreePayloads(Map callTreePayloads, long[] callTreeIds)
    {
        // A single tree needs no de-duplication, so its raw BasePayloadInfo objects are returned
        // in array order instead of MergedPayloadInfo wrappers.
        if (callTreeIds.length == 1)
        {
            requestedTreeList.clear();
            CallTreePayloadMapValue cappedList = (CallTreePayloadMapValue)callTreePayloads.get(new Long(callTreeIds[0]));
            if (cappedList != null)
            {
                BasePayloadInfo[] infos = cappedList.infos;
                if (infos != null)
                {
                    // The two loops together visit each index once: with 5 infos and cap 3 the
                    // first takes 0 to 2 and the second 3 and 4; with cap 8 the first takes all 5
                    // and the second does not run.
                    for (int i=0; i<infos.length && i<cappedList.cap; i++)
                    {
                        BasePayloadInfo payloadInfo = infos[i];
                        if (payloadInfo == null || payloadInfo.getCount() <= 0)
                        {
                            continue;
                        }
                        requestedTreeList.add(payloadInfo);
                    }
                    for (int i=cappedList.cap; i<infos.length; i++)
                    {
                        BasePayloadInfo payloadInfo = infos[i];
                        if (payloadInfo == null || payloadInfo.getCount() <= 0)
                        {
                            continue;
                        }
                        requestedTreeList.add(payloadInfo);
                    }
                }
            }
            return requestedTreeList;
        }
        requestedTreeDupMap.clear();
        for (int i=0; i<callTreeIds.length; i++)
        {
            CallTreePayloadMapValue cappedList = (CallTreePayloadMapValue)callTreePayloads.get(new Long(callTreeIds[i]));
            if (cappedList == null)
            {
                continue;
            }
            BasePayloadInfo[] infos = cappedList.infos;
            if (infos == null)
            {
                continue;
            }
            for (int j=0; j<infos.length && j<cappedList.cap; j++)
            {
                BasePayloadInfo payloadInfo = infos[j];
                if (payloadInfo == null || payloadInfo.getCount() <= 0)
                {
                    continue;
                }
                putInMap(0, payloadInfo, false, false);
            }
            for (int j=cappedList.cap; j<infos.length; j++)
            {
                BasePayloadInfo payloadInfo = infos[j];
                if (payloadInfo == null || payloadInfo.getCount() <= 0)
                {
                    continue;
                }
                putInMap(0, payloadInfo, false, false);
            }
        }
        // Equal payloads from different trees collapse into one merged entry; an empty id array
        // yields the cleared, empty set.
        return requestedTreeDupMap.keySet();
    }

    private void putInMap(int type, BasePayloadInfo payloadInfo, boolean hotspot, boolean secondaryPayloads)
    {
        // Type 0 disables the filter, which is what the call-tree merge passes; the hotspot merges
        // pass the payload's own type, so for them this check never rejects.
        if (type != 0 && payloadInfo.getType() != type)
        {
            return;
        }
        
        // The new wrapper is both lookup key and, when nothing equal is stored yet, the stored
        // entry; otherwise it is merged into the stored one and dropped.
        MergedPayloadInfo key = createPayloadInfo(payloadInfo, hotspot, secondaryPayloads);
        MergedPayloadInfo mpi = (MergedPayloadInfo)requestedTreeDupMap.get(key);

        if (mpi != null)
        {
            mpi.merge(key);
        } 
        else
        {
            requestedTreeDupMap.put(key, key);
        }
    }

    /**
     * The wrapper class chosen here supplies the equals and hashCode the map uses, so it decides
     * which payloads count as duplicates.
     */
    private MergedPayloadInfo createPayloadInfo(BasePayloadInfo payloadInfo, boolean hotspot, boolean secondaryPayloads)
    {
        MergedPayloadInfo key;
        if (hotspot)
        {
            if (secondaryPayloads)
            {
                key = new HotspotWithSecondaryPayloadInfo(payloadInfo);
            }
            else
            {
                key = new HotspotPayloadInfo(payloadInfo);
            }
        }
        else
        {
            key = new MergedPayloadInfo(payloadInfo);
        }
        return key;
    }
    

    public void clear()
    {
        requestedTreeDupMap.clear();
        requestedTreeList.clear();
    }

    /**
     * Keeps only payloads whose call tree id is in playgroundIds and wraps them as hotspot
     * entries.
     */
    public Collection mergeHotspotOnlyPayload(Collection payloadInfos, long[] playgroundIds, boolean secondaryPayloads)
    {
        requestedTreeDupMap.clear();
        LongSet ids = new LongOpenHashSet(playgroundIds);
        for (Iterator it = payloadInfos.iterator(); it.hasNext();)
        {
            BasePayloadInfo info = (BasePayloadInfo)it.next();
            if (ids.contains(info.getCallTreeId()))
            {
                putInMap(info.getType(), info, true, secondaryPayloads);
            }
        }
        return requestedTreeDupMap.keySet();
    }


    /**
     * Keeps payloads recorded outside any call tree, marked by call tree id 0; a null
     * threadManagerIds accepts every thread manager, while an empty array accepts none.
     */
    public Collection mergeUnrecordedHotspotOnlyPayload(Collection payloadInfos, long[] threadManagerIds, boolean secondaryPayloads)
    {
        requestedTreeDupMap.clear();
        LongSet ids = null;
        if (threadManagerIds != null)
        {
            ids = new LongOpenHashSet(threadManagerIds);
        }
        for (Iterator it = payloadInfos.iterator(); it.hasNext();)
        {
            BasePayloadInfo info = (BasePayloadInfo)it.next();
            if (info.getCallTreeId() != 0)
            {
                continue;
            }
            if (ids == null || ids.contains(info.getThreadManagerId()))
            {
                putInMap(info.getType(), info, true, secondaryPayloads);
            }
        }
        return requestedTreeDupMap.keySet();
    }
}
