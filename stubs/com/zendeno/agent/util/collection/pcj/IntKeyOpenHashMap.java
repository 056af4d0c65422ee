/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.Collection;
import java.util.HashMap;

public class IntKeyOpenHashMap implements IntKeyMap
{
    private final HashMap map = new HashMap();

    public Object get(int key)
    {
        return map.get(Integer.valueOf(key));
    }

    public Object put(int key, Object value)
    {
        return map.put(Integer.valueOf(key), value);
    }

    public Object remove(int key)
    {
        return map.remove(Integer.valueOf(key));
    }

    public boolean containsKey(int key)
    {
        return map.containsKey(Integer.valueOf(key));
    }

    public int size()
    {
        return map.size();
    }

    public Collection values()
    {
        return map.values();
    }
}
