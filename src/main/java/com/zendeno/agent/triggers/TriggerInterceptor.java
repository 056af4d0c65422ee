package com.zendeno.agent.triggers;

/**
 * The interceptor of the method invocation triggers. The recording settings carry CPU and heap
 * triggers only, see ThresholdManager, so there is no invocation state to reset yet.
 */
public class TriggerInterceptor
{
    /**
     * Created when the class loads; getInstance always returns this one.
     */
    private static final TriggerInterceptor instance = new TriggerInterceptor();

    public static TriggerInterceptor getInstance()
    {
        return instance;
    }

    /**
     * Starts the triggers anew with the recorded data.
     */
    public void reset()
    {
    }
}
