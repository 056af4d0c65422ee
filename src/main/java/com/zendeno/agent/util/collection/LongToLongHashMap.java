package com.zendeno.agent.util.collection;

import java.util.HashMap;

/**
 * Maps longs to longs; a key that is not mapped gives 0.
 */
public class LongToLongHashMap
{
    private final HashMap map = new HashMap();

    public void put(long key, long value)
    {
        map.put(Long.valueOf(key), Long.valueOf(value));
    }

    public long get(long key)
    {
        Long value = (Long) map.get(Long.valueOf(key));
        // A key mapped to 0 cannot be told apart from one not mapped.
        return value == null ? 0 : value.longValue();
    }
}
