/*
 * Reports each entry of an intercepted method to the agent through Agent.enterExceptionalMethod(),
 * whatever the receiver, class or arguments, while normal and exceptional exits report nothing.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * Notifies the agent with {@link Agent#enterExceptionalMethod()} whenever an intercepted method is entered.
 */
public class ExceptionalMethodInterceptor extends AbstractInterceptorProbe
{
    public InterceptionMethod[] getInterceptionMethods()
    {
        // Returns null instead of an array, so this class itself names no methods to intercept.
        return null;
    }

    public void interceptionEnter(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                  String methodDescription, Object[] argumentValues)
    {
        Agent.enterExceptionalMethod();
    }

    /**
     * Neither this nor interceptionExit reports anything to the agent; only entry is signalled.
     */
    public void interceptionExceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                      String methodDescription, Throwable t)
    {
    }

    public void interceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                 String methodDescription, Object value)
    {
    }

}
