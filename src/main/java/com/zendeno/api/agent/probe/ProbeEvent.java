package com.zendeno.api.agent.probe;

/**
 * An event of a probe.
 */
public interface ProbeEvent
{
    /**
     * @return the id of the event's control object, 0 for none
     */
    int getControlObjectId();

    /**
     * Sets the values of the additional data that the meta data declares.
     *
     * @return this
     */
    ProbeEvent additionalData(Object[] additionalData);
}
