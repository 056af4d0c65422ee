/*
 * Describes what a tracking follows, an object type, a value type and the descriptions to match,
 * and moves it over DataOutput and DataInput in a fixed layout. Equality and hash are value-based
 * and compare descriptions element by element, so equal trackings can be found in hash
 * collections.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * What a tracking of a probe follows: hotspots or control objects with the given descriptions
 * (control object ids for CONTROL_OBJECT_FROM_ID), and which values.
 */
public class TrackingInfo
{
    private ProbeObjectType objectType;
    private ProbeValueType valueType;
    private String[] descriptions;

    /**
     * Used before read, which fills all three fields.
     */
    public TrackingInfo()
    {
    }

    public TrackingInfo(ProbeObjectType objectType, ProbeValueType valueType, String[] descriptions)
    {
        this.objectType = objectType;
        this.valueType = valueType;
        this.descriptions = descriptions;
    }

    /**
     * The version does not change the layout.
     */
    public void read(DataInput in, int version) throws IOException
    {
        // Both enums travel as ordinals, so their declaration order is part of the layout; an
        // unknown ordinal throws ArrayIndexOutOfBoundsException rather than IOException.
        objectType = ProbeObjectType.values()[in.readInt()];
        valueType = ProbeValueType.values()[in.readInt()];
        descriptions = new String[in.readInt()];
        for (int i = 0; i < descriptions.length; i++)
        {
            descriptions[i] = in.readUTF();
        }
    }

    public void write(DataOutput out) throws IOException
    {
        // All three fields must be set; the descriptions follow as a count and then one UTF string
        // each.
        out.writeInt(objectType.ordinal());
        out.writeInt(valueType.ordinal());
        out.writeInt(descriptions.length);
        for (int i = 0; i < descriptions.length; i++)
        {
            out.writeUTF(descriptions[i]);
        }
    }

    public ProbeObjectType getObjectType()
    {
        return objectType;
    }

    public ProbeValueType getValueType()
    {
        return valueType;
    }

    public String[] getDescriptions()
    {
        return descriptions;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof TrackingInfo))
        {
            return false;
        }
        TrackingInfo that = (TrackingInfo) o;
        // Arrays.equals compares element by element, so two separately read instances with the
        // same strings are equal.
        return objectType == that.objectType && valueType == that.valueType && Arrays.equals(descriptions, that.descriptions);
    }

    public int hashCode()
    {
        return (objectType.hashCode() * 31 + valueType.hashCode()) * 31 + Arrays.hashCode(descriptions);
    }
}
