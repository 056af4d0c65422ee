package com.zendeno.agent.probe.structures;

import java.util.List;

/**
 * The meta data of a kind of event: the attributes (additional data) that it carries.
 */
public class EventMetaData
{
    private final List attributes;

    public EventMetaData(List attributes)
    {
        // Kept as given, not copied; MetaDataImpl passes its own additionalData list here.
        this.attributes = attributes;
    }

    /**
     * @return the AdditionalDataDescriptors, in the order of the event's values
     */
    public List<AdditionalDataDescriptor> getAttributes()
    {
        return attributes;
    }
}
