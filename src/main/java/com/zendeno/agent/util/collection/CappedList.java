package com.zendeno.agent.util.collection;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A collection in the order of adding that keeps only the last elements up to its cap; a cap of 0
 * means no limit.
 */
public class CappedList extends AbstractCollection
{
    private final LinkedList list = new LinkedList();
    private int cap;

    public CappedList()
    {
        this(0);
    }

    public CappedList(int cap)
    {
        this.cap = cap;
    }

    public boolean add(Object o)
    {
        // Added before trimming, so the oldest goes: cap 3 with a, b, c, d keeps b, c, d.
        list.add(o);
        trim();
        return true;
    }

    public int getCap()
    {
        return cap;
    }

    public void setCap(int cap)
    {
        // Lowering the cap drops the oldest at once; raising it brings none back.
        this.cap = cap;
        trim();
    }

    private void trim()
    {
        // A cap of 0 or below never trims.
        while (cap > 0 && list.size() > cap)
        {
            list.removeFirst();
        }
    }

    public Iterator iterator()
    {
        return list.iterator();
    }

    public int size()
    {
        return list.size();
    }
}
