/*
 * Keeps up to cap payloads for one call-tree entry. Past cap, each new payload replaces a stored
 * one, and the evicted payload is merged into an earlier-calls aggregate of its type. Slots 0 to
 * cap-1 hold single payloads, and slots from cap upward hold one aggregate per type. When
 * removeMap is given, each evicted payload is also removed from it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.Map;

public class CallTreePayloadMapValue {
    public BasePayloadInfo[] infos = new BasePayloadInfo[5];
    /**
     * Counts every add, including those past cap, so it can exceed the number of stored payloads.
     */
    public int count;
    public int cap;

    public CallTreePayloadMapValue(int cap) {
        this.cap = cap;
    }

    public CallTreePayloadMapValue(BasePayloadInfo spi, int cap, Map removeMap) {
        this(cap);
        add(spi, removeMap);
    }

    public void add(BasePayloadInfo spi, Map removeMap) {
        if (count >= cap) {
            // Eviction walks backwards through the slots. With cap 3: count 3 replaces index 2,
            // count 4 index 1, count 5 index 0, and count 6 index 2 again.
            int removeIndex = cap - 1 - count % cap;
            BasePayloadInfo removed = infos[removeIndex];
            infos[removeIndex] = spi;
            if (removeMap != null)
                removeMap.remove(removed);
            addToEarlier(removed);
        } else {
            if (infos.length < count + 1) {
                // Growth doubles but stops at cap + 2 for a finite cap; for example, cap 8 grows
                // the array from 5 to 10.
                resizeInfos(cap == Integer.MAX_VALUE ? infos.length * 2 : Math.min(infos.length * 2, cap + 2));
            }
            infos[count] = spi;
        }
        count++;
    }

    private void resizeInfos(int newSize) {
        BasePayloadInfo[] newInfos = new BasePayloadInfo[newSize];
        System.arraycopy(infos, 0, newInfos, 0, infos.length);
        infos = newInfos;
    }

    /**
     * First makes room for the aggregate slots, then takes the first empty slot or the first
     * aggregate of the same type. A new aggregate copies the evicted payload's call-tree id. If
     * every slot holds another type, the array grows by one.
     */
    public void addToEarlier(BasePayloadInfo spi) {
        BasePayloadInfo earlier = null;
        if (infos.length < cap + 2) {
            resizeInfos(cap + 2);
        }
        for (int i = cap; i < infos.length && earlier == null; i++) {
            BasePayloadInfo next = infos[i];
            if (next == null) {
                earlier = new EarlierPayloadInfo(spi.getType());
                earlier.setCallTreeId(spi.getCallTreeId());
                infos[i] = earlier;
            } else if (next.getType() == spi.getType()) {
                earlier = next;
            }
        }
        if (earlier == null) {
            resizeInfos(infos.length + 1);
            earlier = new EarlierPayloadInfo(spi.getType());
            earlier.setCallTreeId(spi.getCallTreeId());
            infos[infos.length - 1] = earlier;
        }
        earlier.merge(spi);
    }

    private static class EarlierPayloadInfo extends BasePayloadInfo {

        private int type;

        public EarlierPayloadInfo(int type) {
            super("[Earlier calls]");
            this.type = type;
            count = 0;
        }

        public int getType() {
            return type;
        }

    }
}
