package com.zendeno.api.agent.probe;

/**
 * What a probe records and how its data is shown.
 */
public abstract class ProbeMetaData {
    /**
     * The type of the payloads that the probe records.
     */
    public abstract int getPayloadType();

    /**
     * True when the probe records operations that run after the call that caused them.
     */
    public abstract boolean isDeferredOperations();

    /**
     * True when those deferred operations run in other threads.
     */
    public abstract boolean isAsync();
}
