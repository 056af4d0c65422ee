package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.Descriptor;

/**
 * A probe event as the frontend shows it.
 */
public interface ProbeEvent extends com.zendeno.api.agent.probe.ProbeEvent
{
    Descriptor getDescriptor();

    int getType();

    long getThreadId();

    long getStartTime();

    long getDuration();

    Object[] getAdditionalData();

    boolean isDeferred();

    int getCallTreeId();

    SecondaryEvent[] getSecondaryEvents();

    /**
     * The node of the call stack that the event happened in.
     */
    default int getStackId()
    {
        // By default the call tree id.
        return getCallTreeId();
    }

    /**
     * The control object that the event belongs to, 0 for none.
     */
    default int getSourceId()
    {
        // getControlObjectId is declared in the extended API interface.
        return getControlObjectId();
    }

    /**
     * Events of the same control object and type are the same, as they are read again; others
     * only when they are one.
     */
    default boolean isSameAs(ProbeEvent other)
    {
        // && binds tighter than ||: two events of control object 5 and the same type are the same
        // even as different objects, and events of source 0 only when they are one object.
        return this == other || getSourceId() != 0 && getSourceId() == other.getSourceId() && getType() == other.getType();
    }
}
