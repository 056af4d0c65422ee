package com.zendeno.api.agent.probe;

/**
 * A payload: a description with the count and the times of the calls that recorded it.
 */
public interface PayloadInfo
{
    /**
     * The text under which the payload appears in the call tree and the hotspots.
     */
    String getDescription();

    /**
     * Takes the time since the payload was created as its time.
     *
     * @return this
     */
    PayloadInfo calculateTime();
}
