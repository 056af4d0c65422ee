package com.zendeno.agent.probe;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Each thread's payload for reading the clock in AnnotationHandler.
 */
class TempPayloadThreadLocal extends ThreadLocal
{
    protected Object initialValue()
    {
        // One payload per thread, reused, so that reading the clock needs no lock and no new
        // object.
        return new BasePayloadInfo();
    }
}
