package com.zendeno.api.agent.probe;

/**
 * The context of an interceptor probe.
 */
public interface InterceptorContext extends ProbeContext
{
    /**
     * Whether the object's class or a superclass directly implements the named interface.
     */
    boolean implementsInterface(Object object, String interfaceName);
}
