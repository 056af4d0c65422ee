/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.Arrays;

public class IntArrayList implements IntList
{
    private int[] data;
    private int size;

    public IntArrayList()
    {
        this(10);
    }

    public IntArrayList(int capacity)
    {
        data = new int[Math.max(capacity, 1)];
    }

    public boolean add(int value)
    {
        ensureCapacity(size + 1);
        data[size++] = value;
        return true;
    }

    public int get(int index)
    {
        if (index >= size)
        {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return data[index];
    }

    public int size()
    {
        return size;
    }

    public void clear()
    {
        size = 0;
    }

    public void ensureCapacity(int capacity)
    {
        if (capacity > data.length)
        {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }

    public int[] toArray()
    {
        return Arrays.copyOf(data, size);
    }

    public String toString()
    {
        return Arrays.toString(toArray());
    }
}
