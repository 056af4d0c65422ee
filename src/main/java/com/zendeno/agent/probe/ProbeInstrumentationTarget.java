/*
 * Abstract base that binds one Probe to instrumented code: subclasses receive the enter, exit and
 * exception-exit callbacks for intercepted methods and report whether recording is on. The two
 * concrete queries inspect the wrapped probe's runtime type and fall back to defaults for probes
 * that do not offer the information.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public abstract class ProbeInstrumentationTarget
{
    protected Probe probe;

    protected ProbeInstrumentationTarget(Probe probe)
    {
        this.probe = probe;
    }

    public abstract void interceptionEnter(Object instance, Class caller,
            String className, String methodName, String methodDescription,
            Object[] args) throws Throwable;

    public abstract void interceptionExit(Object instance, Class caller,
            String className, String methodName, String methodDescription,
            Object returnValue) throws Throwable;

    public abstract void interceptionExceptionExit(Object instance,
            Class caller, String className, String methodName,
            String methodDescription, Throwable throwable) throws Throwable;

    public abstract boolean isRecording();

    public abstract int getInstrumentedIdentifier();

    /**
     * Returns null, not an empty array, when the probe is not an InterceptorProbe, so callers must
     * check for null.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        InterceptionMethod[] methods = null;
        if (probe instanceof InterceptorProbe)
        {
            InterceptorProbe interceptor = (InterceptorProbe)probe;
            methods = interceptor.getInterceptionMethods();
        }
        return methods;
    }

    public int getInstrumentationType()
    {
        if (probe instanceof AbstractInterceptorProbe)
        {
            AbstractInterceptorProbe absInterceptorProbe = (AbstractInterceptorProbe)probe;
            return absInterceptorProbe.getInstrumentationType();
        }
        // Any probe that is not an AbstractInterceptorProbe gets instrumentation type 1.
        return 1;
    }
}
