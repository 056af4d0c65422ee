package com.zendeno.agent.probe.payload;

import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * A payload recorded within the call of another payload, such as the SQL statements of a
 * persistence operation.
 */
public interface SecondaryPayloadInfo {
    String getDescription();

    int getType();

    Descriptor getDescriptor();

    int getCount();

    /**
     * The same status numbers as BasePayloadInfo.getTime, 0 to 4.
     */
    long getTime(int threadStatus);
}
