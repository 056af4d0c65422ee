/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.HashSet;
import java.util.Iterator;

public class LongOpenHashSet implements LongSet
{
    private final HashSet set = new HashSet();

    public LongOpenHashSet()
    {
    }

    public LongOpenHashSet(long[] values)
    {
        for (int i = 0; i < values.length; i++)
        {
            add(values[i]);
        }
    }

    public boolean add(long value)
    {
        return set.add(Long.valueOf(value));
    }

    public boolean contains(long value)
    {
        return set.contains(Long.valueOf(value));
    }

    public int size()
    {
        return set.size();
    }

    public LongIterator iterator()
    {
        final Iterator it = set.iterator();
        return new LongIterator()
        {
            public boolean hasNext()
            {
                return it.hasNext();
            }

            public long next()
            {
                return ((Long) it.next()).longValue();
            }
        };
    }
}
