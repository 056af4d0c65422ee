package com.zendeno.agent.probe;

import com.zendeno.agent.probe.interceptor.TrackingInterceptor;
import com.zendeno.agent.util.collection.ConcurrentHashMap;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.agent.util.collection.pcj.IntOpenHashSet;
import com.zendeno.agent.util.collection.pcj.IntSet;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The probes of the agent and what their data is sent with: the probe contexts by name, the
 * telemetry ticks, the call trees already sent, and the instrumentation targets with the methods
 * that the instrumented classes route to them.
 */
public class JavaCollector
{
    public final HashMap nameToProbeContext;

    /**
     * The sampling ticks with telemetry data, in units of 10 ms since the first sample.
     */
    public final IntArrayList telemetryTimes = new IntArrayList();
    /**
     * An id is added here once its call tree is sent.
     */
    public final IntSet transmittedProbeCallTrees = new IntOpenHashSet();

    /**
     * Set when the agent's start has registered all its probes.
     */
    public boolean interceptorMapComplete;

    public String tempFileName;
    public final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    /**
     * Writes into bos; nothing here locks the pair.
     */
    public final DataOutputStream dos = new DataOutputStream(bos);
    public final ConcurrentHashMap callTreePayloadMap;
    public final TrackingInterceptor trackingInterceptor;

    /**
     * ProbeInstrumentationTarget and InterceptionMethod[] by turns; the number of a target is its
     * index in the list of targets.
     */
    private final List interceptors = new ArrayList();

    public JavaCollector(ConcurrentHashMap callTreePayloadMap, TrackingInterceptor trackingInterceptor,
        HashMap nameToProbeContext, boolean interceptorMapComplete)
    {
        this.callTreePayloadMap = callTreePayloadMap;
        this.trackingInterceptor = trackingInterceptor;
        this.nameToProbeContext = nameToProbeContext;
        this.interceptorMapComplete = interceptorMapComplete;
    }

    /**
     * Routes the methods to the target from now on.
     *
     * @return the number of the target
     */
    public synchronized int addInterceptor(ProbeInstrumentationTarget target, InterceptionMethod[] methods)
    {
        interceptors.add(target);
        // A null array is stored as an empty one, so getInterceptionMethods never returns null.
        interceptors.add(methods == null ? new InterceptionMethod[0] : methods);
        // The first target gives a list of size 2 and number 0, the second a list of size 4 and
        // number 1.
        return getInterceptorCount() - 1;
    }

    public synchronized int getInterceptorCount()
    {
        return interceptors.size() / 2;
    }

    public synchronized ProbeInstrumentationTarget getInterceptor(int number)
    {
        // Only numbers from addInterceptor are valid; others throw IndexOutOfBoundsException.
        return (ProbeInstrumentationTarget) interceptors.get(2 * number);
    }

    public synchronized InterceptionMethod[] getInterceptionMethods(int number)
    {
        return (InterceptionMethod[]) interceptors.get(2 * number + 1);
    }

    /**
     * Whether the class declares a method or constructor of the name of an intercepted method, for
     * every class or for this one.
     */
    public boolean intercepts(Class c)
    {
        // The internal form with slashes, as in java/lang/String, which is the form the class
        // names of the InterceptionMethods are compared in.
        String className = c.getName().replace('.', '/');
        List names = new ArrayList();
        try
        {
            // Resolving the declared members can throw linkage errors, which is why the catch
            // takes Throwable.
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
            {
                names.add(methods[i].getName());
            }
            Constructor[] constructors = c.getDeclaredConstructors();
            if (constructors.length > 0)
            {
                // "<init>" is the JVM name of every constructor, so one entry stands for all of
                // them.
                names.add("<init>");
            }
        } catch (Throwable t)
        {
            // a class whose methods cannot be resolved is left as it is
            return false;
        }
        // Each call is locked, but the loop is not; the list only grows, so the numbers stay
        // valid, and targets added during the loop may be missed.
        for (int i = 0; i < getInterceptorCount(); i++)
        {
            InterceptionMethod[] methods = getInterceptionMethods(i);
            for (int j = 0; j < methods.length; j++)
            {
                // A null class name matches the method name in any class.
                if ((methods[j].getClassName() == null || methods[j].getClassName().equals(className))
                    && names.contains(methods[j].getMethodName()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
