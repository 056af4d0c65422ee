package com.zendeno.agent.probe;

import java.util.List;

/**
 * What the frontend's probe views read of a probe's meta data.
 */
public interface ProbeConfig
{
    boolean isDeferredOperations();

    boolean isAsync();

    /**
     * The meta data of the special events (the open events of control objects), an EventMetaData each.
     */
    List getSpecialEventMetaData();
}
