/*
 * Adapts a probe to the ProbeInstrumentationTarget callbacks by forwarding each enter, exit and
 * exception exit to it as an InterceptorProbe, with the ProbeContextImpl given at construction as
 * the first argument. The constructor also hands that context to AbstractProbe subclasses, so
 * their payload recording and event creation use the same context. isRecording and the
 * instrumented identifier come from the fields set there.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

public class DelegatingInstrumentationTarget extends ProbeInstrumentationTarget
{
    private ProbeContextImpl probeContext;
    private int instrumentedIdentifier;

    public DelegatingInstrumentationTarget(Probe probe, ProbeContextImpl contextImpl, int instrumentedIdentifier)
    {
        super(probe);
        probeContext = contextImpl;
        this.instrumentedIdentifier = instrumentedIdentifier;
        // Probes that do not extend AbstractProbe do not get the context; they only see it as the
        // argument of each callback.
        if (probe instanceof AbstractProbe)
        {
            ((AbstractProbe)probe).setContext(probeContext);
        }
    }

    /**
     * The probe must implement InterceptorProbe; otherwise this cast throws ClassCastException on
     * every callback.
     */
    public void interceptionEnter(Object object, Class clazz, String declaringClass, String methodName, String methodSignature, Object[] parameters) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionEnter(probeContext, object, clazz, declaringClass, methodName, methodSignature, parameters);
    }

    public void interceptionExit(Object object, Class clazz, String declaringClass, String methodName, String methodSignature, Object returnValue) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionExit(probeContext, object, clazz, declaringClass, methodName, methodSignature, returnValue);
    }

    public void interceptionExceptionExit(Object object, Class clazz, String declaringClass, String methodName, String methodSignature, Throwable throwable) throws Throwable
    {
        ((InterceptorProbe)probe).interceptionExceptionExit(probeContext, object, clazz, declaringClass, methodName, methodSignature, throwable);
    }

    /**
     * Reports the recording state of the shared context, which is the same state the probe sees.
     */
    public boolean isRecording()
    {
        return probeContext.isRecording();
    }

    public int getInstrumentedIdentifier()
    {
        return instrumentedIdentifier;
    }
}
