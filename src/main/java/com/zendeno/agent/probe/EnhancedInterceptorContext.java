package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

/**
 * The context that the agent gives its interceptor probes.
 */
public interface EnhancedInterceptorContext extends InterceptorContext
{
    /**
     * @param memento kept with the payload for the probe
     */
    PayloadInfo createPayloadInfo(String description, Object memento);

    /**
     * Compares the given class and method names with the expected ones.
     */
    boolean isTargetMethod(String className, String methodName, String expectedClassName, String expectedMethodName);
}
