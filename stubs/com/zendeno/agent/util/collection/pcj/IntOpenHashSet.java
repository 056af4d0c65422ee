/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.HashSet;

public class IntOpenHashSet implements IntSet
{
    private final HashSet set = new HashSet();

    public boolean add(int value)
    {
        return set.add(Integer.valueOf(value));
    }

    public boolean contains(int value)
    {
        return set.contains(Integer.valueOf(value));
    }

    public int size()
    {
        return set.size();
    }

    public void clear()
    {
        set.clear();
    }
}
