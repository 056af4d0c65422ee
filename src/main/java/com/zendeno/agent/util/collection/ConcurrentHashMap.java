package com.zendeno.agent.util.collection;

/**
 * The JDK's concurrent map, where looking up a null key finds nothing.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap
{
    public Object get(Object key)
    {
        // The JDK map throws NullPointerException for a null key; here it finds nothing.
        return key == null ? null : super.get(key);
    }
}
