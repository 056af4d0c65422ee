package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Map;

/**
 * Settings of a probe, read from the agent's XML configuration or from a parameter model, a map of
 * the setting names to their values as text, and saved back to such a model.
 */
public abstract class ProbeSettings
{
    /**
     * Does nothing by default, for probes with no XML settings.
     */
    public void loadFromXml(XMLElement element) throws IOException
    {
    }

    public abstract void loadFrom(Object parameterModel);

    public abstract void saveTo(Object parameterModel);

    /**
     * The model must be a Map; any text other than "true", in any case, reads as false.
     */
    protected boolean readBoolean(Object parameterModel, String name, boolean defaultValue)
    {
        Object value = ((Map) parameterModel).get(name);
        return value == null ? defaultValue : Boolean.valueOf(value.toString()).booleanValue();
    }

    /**
     * A value equal to its default is left out of the model.
     */
    protected void writeBoolean(Object parameterModel, String name, boolean value, boolean defaultValue)
    {
        // Leaving a default out keeps the model small, and a changed default then applies to the
        // entry.
        if (value == defaultValue)
        {
            ((Map) parameterModel).remove(name);
        } else
        {
            ((Map) parameterModel).put(name, String.valueOf(value));
        }
    }
}
