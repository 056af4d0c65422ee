/*
 * Stands in for the primitive collections (pcj style) that the agent carries in its own package:
 * only the members that the agent calls, on arrays and the JDK collections.
 */
package com.zendeno.agent.util.collection.pcj;

import java.util.Arrays;

public class ByteArrayList
{
    private byte[] data = new byte[10];
    private int size;

    public boolean add(byte value)
    {
        ensureCapacity(size + 1);
        data[size++] = value;
        return true;
    }

    public byte get(int index)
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

    public String toString()
    {
        return Arrays.toString(Arrays.copyOf(data, size));
    }
}
