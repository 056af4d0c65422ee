/*
 * Links the code that hands work to another thread with the code that later runs it. On entry to a
 * hand-off method (an executor method, Thread.start, SWT asyncExec/syncExec or the InvocationEvent
 * constructor), it takes AnnotationHandler's current call site and stores it against the
 * handed-off object in a shared map. When run(), call() or dispatch() is later entered on that
 * object, it opens an annotation method for the call site and closes it on exit. A stack pairs
 * each entry with its exit: every handled entry pushes one element and the matching exit pops it,
 * so the branch order in interceptionEnter and exit() must stay in step. Each kind of hand-off is
 * switched by a flag set from options or config ids. Recorded call-site ids are kept in a set that
 * save and load persist.
 */
package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.AnnotationHandler.CallSite;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.util.EnhancedInterceptionMethod;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.api.agent.TrackingOptions;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class tracks call sites across threads. The actions are:
 * <ul>
 *   <li>Record a call site when starting a thread and give it to <code>AnnotationHandler</code> when the
 *   thread's <code>run()</code> method is being called.</li>
 *   <li>Record a call site when a task is passed to an executor and give it to <code>AnnotationHandler</code>
 *   when the task's <code>run()</code> or <code>call()</code> method is being called.</li>
 *   <li>Record a call site when an AWT <code>InvocationEvent</code> is created and give it to
 *   <code>AnnotationHandler</code> when the event is dispatched.</li>
 *   <li>Record a call site in SWT's <code>Display.asyncExec()</code> and <code>syncExec()</code>
 *   and give it to <code>AnnotationHandler</code> when the
 *   runnable's <code>run()</code> method is being called.</li>
 * </ul>
 */
public class TrackingInterceptor extends AbstractInterceptorProbe
{
    /**
     * True when the java.version property starts with "1.4"; getLongWrapper then boxes with new
     * Long instead of autoboxing.
     */
    private static final boolean JAVA_14 = System.getProperty("java.version").startsWith("1.4");

    /**
     * Shared instance handed out by getInstance(); the flags and the stack live on it, while the
     * two maps are static.
     */
    private static TrackingInterceptor instance = new TrackingInterceptor();

    public static TrackingInterceptor getInstance()
    {
        return instance;
    }

    /**
     * Pairs each handled entry with its exit: every handled interceptionEnter pushes one element
     * (null, a CallSite or an AnnotationMethodEntry) and the matching exit pops one, so both sides
     * must select the same methods.
     */
    private ThreadLocalStack trackingStack = new ThreadLocalStack();

    /**
     * Maps a handed-off object (thread, task, runnable or InvocationEvent) to the CallSite
     * recorded for it; run(), call() and dispatch() look up their receiver here. Its monitor also
     * guards callSites.
     */
    private static final WeakIdentityHashMap objectToCallSite = new WeakIdentityHashMap();
    /**
     * Classes already passed through checkInstrumentation, so each class is considered for
     * retransformation once.
     */
    private static final WeakIdentityHashMap classToInstrumented = new WeakIdentityHashMap();
    /**
     * Ids of call sites recorded by putCallSite or read by load; written by save and queried by
     * isCallSite, under the objectToCallSite lock except in load.
     */
    private final Set callSites = new HashSet();

    private static final String METHOD_NAME_CONSTRUCTOR = "<init>";
    private static final String CLASS_NAME_INVOCATION_EVENT = "java/awt/event/InvocationEvent";
    private static final String CLASS_NAME_DISPLAY = "org/eclipse/swt/widgets/Display";
    private static final String CLASS_NAME_THREAD = "java/lang/Thread";
    private static final String METHOD_NAME_CALL = "call";
    private static final String METHOD_NAME_RUN = "run";
    private static final String METHOD_NAME_EXECUTE = "execute";
    private static final String METHOD_NAME_SUBMIT = "submit";
    private static final String METHOD_NAME_INVOKE_ALL = "invokeAll";
    private static final String METHOD_NAME_INVOKE_ANY = "invokeAny";
    private static final String METHOD_NAME_SCHEDULE = "schedule";

    /**
     * Set on the first loadJava5Classes() call so the Class.forName lookups run only once, even
     * when they fail.
     */
    private boolean java5ClassesLoaded = false;

    /**
     * Resolved by loadJava5Classes() and left null when a lookup fails; receivers of execute,
     * submit, schedule and invoke calls are matched against these interfaces.
     */
    private Class executorClass;
    private Class executorServiceClass;
    private Class scheduledExecutorServiceClass;
    /**
     * Call-site types: thread-start call sites get INTERCEPTION_TYPE_THREAD_START, and only
     * INTERCEPTION_TYPE_OTHER call sites on the stack suppress nested executor recording.
     */
    public static final int INTERCEPTION_TYPE_OTHER = 0;
    public static final int INTERCEPTION_TYPE_THREAD_START = 1;

    /**
     * Stack entry for an opened annotation method: methodId goes back to
     * AnnotationHandler.exitAnnotationMethod on exit, and type lets a nested run() or call() see
     * that a call site of the same type is already open.
     */
    private static class AnnotationMethodEntry
    {
        long methodId;
        int type;

        private AnnotationMethodEntry(long methodId, int type)
        {
            this.methodId = methodId;
            this.type = type;
        }
    }

    /**
     * Indices into track, one per hand-off kind; index 0 of track has no constant here.
     */
    public static final int TRACKING_THREAD_START = 1;
    public static final int TRACKING_EXECUTORS = 2;
    public static final int TRACKING_AWT = 3;
    public static final int TRACKING_SWT = 4;

    /**
     * Per-kind switches indexed by the TRACKING_ constants; the length of 5 admits ids 0 to 4.
     */
    private boolean[] track = new boolean[5];
    /**
     * Latched true when the probe is enabled on its initial activation; from then on
     * checkInstrumentation retransforms nothing.
     */
    private boolean wasEnabledOnStartup = false;

    public void interceptionEnter(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                  String methodDescription, Object[] argumentValues)
    {
        // Branches are tried in a fixed order that exit() mirrors: InvocationEvent first, then
        // call and run on any class, then executor methods, then asyncExec/syncExec and
        // Thread.start.
        try
        {
            if (className.equals(CLASS_NAME_INVOCATION_EVENT))
            {
                if (methodName.equals(METHOD_NAME_CONSTRUCTOR))
                {
                    trackingStack.push(null);  // popped again in exit(), where the call site is recorded
                }
                else
                {
                    // Any other InvocationEvent method reaching here is dispatch(). It opens the
                    // call site stored for the event at construction, without the nested-entry
                    // check.
                    enterAnnotationMethod(object, shouldTrack(TRACKING_AWT), false);
                }
            }
            else if (methodName.equals(METHOD_NAME_CALL))
            {
                // call() only concerns executor tasks; checkExisting stops a call() nested in an
                // open annotation method of the same type from opening a second one.
                enterAnnotationMethod(object, shouldTrack(TRACKING_EXECUTORS), true);
            }
            else if (methodName.equals(METHOD_NAME_RUN))
            {
                // run() may belong to an executor task, a started thread or an SWT runnable, so it
                // is handled if any of these kinds is enabled; the object lookup decides which
                // call site applies.
                enterAnnotationMethod(object, shouldTrack(TRACKING_EXECUTORS) || shouldTrack(TRACKING_THREAD_START)
                    || shouldTrack(TRACKING_SWT), true);
            }
            else if (!handleExecutorMethod(object, methodName, argumentValues, false))
            {
                // Only asyncExec and syncExec are intercepted on Display. argumentValues[0] is
                // their Runnable, and its later run() finds the call site stored here.
                if (className.equals(CLASS_NAME_DISPLAY))
                {
                    if (shouldTrack(TRACKING_SWT))
                    {
                        CallSite callSite = AnnotationHandler.getCallSite();
                        // The CallSite is both pushed, to be popped in exit(), and stored against
                        // the Runnable for the lookup in run().
                        trackingStack.push(callSite);
                        putCallSite(argumentValues[0], callSite, true);
                    }
                    else
                        trackingStack.push(null);
                }
                else if (className.equals(CLASS_NAME_THREAD))
                {
                    // Apart from run(), only start() is intercepted on Thread. The thread object
                    // itself is the key, and the THREAD_START type keeps this call site from
                    // counting as an enclosing executor call site.
                    if (shouldTrack(TRACKING_THREAD_START))
                    {
                        CallSite callSite = AnnotationHandler.getCallSite();
                        callSite.setType(INTERCEPTION_TYPE_THREAD_START);
                        trackingStack.push(callSite);
                        putCallSite(object, callSite, true);
                    }
                    else
                        trackingStack.push(null);
                }
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    private boolean shouldTrack(int trackingId)
    {
        // A kind is tracked only while the agent records a call tree and its flag is set; if
        // either is false, the callers push null.
        return Agent.isCallTreeRecording () && track[trackingId];
    }

    private boolean trackingStackContainsACallSite(int type)
    {
        // Scans the whole stack, not just its top, so a call site pushed by an outer hand-off
        // method is found at any depth of nesting.
        for (Iterator it = trackingStack.getList().iterator(); it.hasNext();)
        {
            Object entry = it.next();
            if (entry instanceof CallSite && ((CallSite)entry).getType() == type)
                return true;
        }
        return false;
    }

    private boolean trackingStackContainsMethodEntry(int type)
    {
        // The same whole-stack scan, for open annotation methods; enterAnnotationMethod uses it to
        // keep only the outermost run() or call() per call-site type.
        for (Iterator it = trackingStack.getList().iterator(); it.hasNext();)
        {
            Object entry = it.next();
            if (entry instanceof AnnotationMethodEntry && ((AnnotationMethodEntry)entry).type == type)
                return true;
        }
        return false;
    }

    private boolean isRunOrCall(String methodName)
    {
        // Lets exit() catch every run() and call(), matching the two entry branches in
        // interceptionEnter.
        return methodName.equals(METHOD_NAME_RUN) || methodName.equals(METHOD_NAME_CALL);
    }

    /**
     * Pushes exactly one element in every branch, and exit() pops it for run, call and dispatch.
     */
    private void enterAnnotationMethod(Object object, boolean enabled, boolean checkExisting)
    {
        if (enabled)
        {
            // This lookup counts down the call site's executions even when the branch below then
            // pushes null.
            CallSite callSite = getCallSite(object);
            // Nothing is opened when there is no stored call site, or when an annotation method of
            // the same type is already open further down the stack.
            if (callSite == null || (checkExisting && trackingStackContainsMethodEntry(callSite.getType())))
            {
                trackingStack.push(null);
            }
            else
            {
                // AnnotationHandler receives the call site's string form; the returned id closes
                // the annotation method in exit().
                long methodId = AnnotationHandler.enterAnnotationMethod(callSite.toString());
                trackingStack.push(new AnnotationMethodEntry(methodId, callSite.getType()));
            }
        }
        else
        {
            trackingStack.push(null);
        }
    }

    public void load(DataInput input, int fileFormatVersion) throws IOException
    {
        // Formats before version 28 have no call-site section, so nothing is read and callSites is
        // left as it is.
        if (fileFormatVersion < 28)
            return;

        // The section is a run of true flags, each followed by an int id, and ends with a false
        // flag; ids read here are added to any already present.
        while (input.readBoolean())
        {
            callSites.add(getLongWrapper(input.readInt()));
        }
    }

    public void save(DataOutput output) throws IOException
    {
        // Holds the lock that putCallSite uses, so the set cannot change while it is iterated.
        // Example: ids {7, 9} are written as true, 7, true, 9, false, in set order.
        synchronized (objectToCallSite)
        {
            for (Iterator iterator = callSites.iterator(); iterator.hasNext();)
            {
                output.writeBoolean(true);
                long id = ((Long)iterator.next()).longValue();
                // Each id is written as a 32-bit int, matching the readInt in load().
                output.writeInt((int)id);
            }
            output.writeBoolean(false);
        }
    }

    public boolean isCallSite(long callSiteId)
    {
        synchronized (objectToCallSite)
        {
            return callSites.contains(getLongWrapper(callSiteId));
        }
    }

    private static Long getLongWrapper (long value)
    {
        // Both branches yield Longs that are equal for equal values, so lookups in callSites work
        // either way.
        if (JAVA_14)
            return new Long(value);
        else
            return value;
    }

    /**
     * Store a new call site.
     * @param object the object to store the call site for
     * @param callSite the call site
     * @param instrument should the class be instrumented
     */
    private void putCallSite(Object object, CallSite callSite, boolean instrument)
    {
        synchronized (objectToCallSite)
        {
            // The id is added even when the object's mapping is removed below, so isCallSite still
            // reports it.
            callSites.add(getLongWrapper(callSite.getId()));
            CallSite existingCallSite = (CallSite)objectToCallSite.get(object);
            if (existingCallSite != null)
            {
                // When the same object gets the same call site again, one more execution is
                // allowed before getCallSite removes the entry. Example: a Runnable executed twice
                // from one call site is found by two run() lookups.
                if (existingCallSite.equals(callSite))
                {
                    existingCallSite.incrementExecutionCount();
                }
                else
                {
                    // A different call site for an object that already has one is ambiguous, so
                    // the entry is dropped and neither site is kept; a later putCallSite starts
                    // afresh.
                    objectToCallSite.remove(object);
                }
            }
            else
            {
                objectToCallSite.put(object, callSite);
            }
        }

        if (instrument)
        {
            // Runs outside the lock, so no retransform happens while objectToCallSite is held.
            checkInstrumentation(object);
        }
    }

    /**
     * If this is the first time we have seen the object's class, retransform it so that its
     * <code>run()</code> or <code>call()</code> method is intercepted.
     *
     * @param object the instance to check 
     */
    private void checkInstrumentation(Object object)
    {
        // When the probe was enabled at startup, nothing is retransformed here and
        // classToInstrumented is not filled either.
        if (!wasEnabledOnStartup)
        {
            Class runnableClass = object.getClass();
            if (!classToInstrumented.containsKey(runnableClass))
            {
                // The class is marked before any retransform, so it is considered only once,
                // whatever retransform does.
                classToInstrumented.put(runnableClass, Boolean.TRUE);
                // java.lang.Thread itself is never retransformed
                if (!runnableClass.getName().equals("java.lang.Thread"))
                {
                    Agent.retransform(runnableClass);
                }
            }
        }
    }

    /**
     * Retrieve a previously stored call site and remove it once its executions are used up.
     * @param object the object a call site is needed for
     */
    public static CallSite getCallSite(Object object)
    {
        // A null receiver, as in a static call, has no call site.
        if (object == null)
            return null;

        synchronized (objectToCallSite)
        {
            CallSite callSite = (CallSite)objectToCallSite.get(object);
            // CallSite.decrementExecutionCount() decides when the executions are used up; the call
            // site is still returned for this last use.
            if (callSite != null && callSite.decrementExecutionCount())
                objectToCallSite.remove(object);
            return callSite;
        }
    }

    public void interceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                 String methodDescription, Object retVal)
    {
        // Normal and exceptional exits go through the same path, so the pop matching the entry
        // happens even when the method throws.
        exit (object, className, methodName);
    }

    public void interceptionExceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                                          String methodDescription, Throwable t)
    {
        exit (object, className, methodName);
    }

    private void exit(Object object, String className, String methodName)
    {
        try
        {
            // These checks mirror the branches of interceptionEnter, so each exit pops the element
            // its entry pushed.
            if (isRunOrCall(methodName) || className.equals(CLASS_NAME_INVOCATION_EVENT))
            {
                if (!trackingStack.isEmpty())
                {
                    Object trackingStackEntry = trackingStack.pop();
                    // An opened annotation method is closed with its id. A null entry left by the
                    // InvocationEvent constructor instead records the constructor's caller as the
                    // event's call site, now that the event exists, without retransforming the
                    // class.
                    if (trackingStackEntry instanceof AnnotationMethodEntry)
                        AnnotationHandler.exitAnnotationMethod(((AnnotationMethodEntry)trackingStackEntry).methodId);
                    else if (methodName.equals(METHOD_NAME_CONSTRUCTOR) && shouldTrack(TRACKING_AWT))
                        putCallSite(object, AnnotationHandler.getCallSite(), false);
                }
            }
            else if (!handleExecutorMethod(object, methodName, null, true))
            {
                // Pops the element pushed for asyncExec/syncExec or Thread.start in interceptionEnter.
                if (className.equals(CLASS_NAME_DISPLAY) || className.equals(CLASS_NAME_THREAD))
                {
                    trackingStack.pop();
                }
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    public int getInstrumentationType()
    {
        return 1;
    }

    private boolean loadJava5Classes()
    {
        if (!java5ClassesLoaded)
        {
            // Set before the lookups, so a missing class is not looked up again on later calls.
            java5ClassesLoaded = true;
            try
            {
                // The interfaces are looked up by name; a failure leaves this field and the later
                // ones null.
                executorClass = Class.forName("java.util.concurrent.Executor");
                executorServiceClass = Class.forName("java.util.concurrent.ExecutorService");
                scheduledExecutorServiceClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
            }
            catch (ClassNotFoundException e)
            {
                // ignore
            }
        }
        // ScheduledExecutorService is looked up last, so a non-null value means all three lookups
        // succeeded.
        return scheduledExecutorServiceClass != null;
    }

    private boolean handleExecutorMethod(Object object, String methodName, Object[] argumentValues, boolean popMode)
    {
        // Static calls, and runtimes without the executor interfaces, are never treated as
        // executor methods; the caller then tries its remaining branches.
        if (object == null || !loadJava5Classes())
            return false;

        // The enclosing check runs only on entry. In pop mode every matched method pops once, so
        // a matched method pushes null on entry where an enclosing call site already exists.
        boolean enclosed = !popMode && trackingStackContainsACallSite(INTERCEPTION_TYPE_OTHER);
        // The name must match and the receiver must implement the interface, because the
        // intercepted executor methods name no class. argumentValues[0] is the task that later
        // runs, and it becomes the map key.
        if (methodName.equals(METHOD_NAME_EXECUTE) && executorClass.isAssignableFrom(object.getClass()))
        {
            // In pop mode no argument is read, since exit() passes null for the arguments.
            if (popMode)
                trackingStack.pop();
            else if (!enclosed && shouldTrack(TRACKING_EXECUTORS))
            {
                CallSite callSite = AnnotationHandler.getCallSite();
                trackingStack.push(callSite);
                putCallSite(argumentValues[0], callSite, true);
            }
            else
                trackingStack.push(null);
            return true;
        }
        else if (methodName.equals(METHOD_NAME_SUBMIT) && executorServiceClass.isAssignableFrom(object.getClass()))
        {
            if (popMode)
                trackingStack.pop();
            else if (!enclosed && shouldTrack(TRACKING_EXECUTORS))
            {
                CallSite callSite = AnnotationHandler.getCallSite();
                trackingStack.push(callSite);
                putCallSite(argumentValues[0], callSite, true);
            }
            else
                trackingStack.push(null);
            return true;
        }
        else if (methodName.startsWith(METHOD_NAME_SCHEDULE) &&
            scheduledExecutorServiceClass.isAssignableFrom(object.getClass()))
        {
            if (popMode)
                trackingStack.pop();
            else if (!enclosed && shouldTrack(TRACKING_EXECUTORS))
            {
                CallSite callSite = AnnotationHandler.getCallSite();
                // Only plain schedule() runs its task once. The fixed-rate and fixed-delay
                // variants, also matched by startsWith above, mark the call site for repeated
                // execution.
                if (!methodName.equals(METHOD_NAME_SCHEDULE))
                    callSite.setMultipleExecution();
                trackingStack.push(callSite);
                putCallSite(argumentValues[0], callSite, true);
            }
            else
                trackingStack.push(null);
            return true;
        }
        else if ((methodName.equals(METHOD_NAME_INVOKE_ALL) || methodName.equals(METHOD_NAME_INVOKE_ANY)) &&
            executorServiceClass.isAssignableFrom(object.getClass()) && (popMode || argumentValues[0] instanceof Collection))
        {
            // popMode is tested before the instanceof in the condition because argumentValues is
            // null on exit; on entry, the first argument must be a Collection for this branch to
            // match.
            if (popMode)
                trackingStack.pop();
            else if (!enclosed && shouldTrack(TRACKING_EXECUTORS))
            {
                CallSite callSite = AnnotationHandler.getCallSite();
                trackingStack.push(callSite);
                // Each task in the collection is stored with the same CallSite object; callSites
                // keeps its id once, since it is a set.
                for (Iterator it = ((Collection)argumentValues[0]).iterator(); it.hasNext();)
                {
                    Object object2 = it.next();
                    putCallSite(object2, callSite, true);
                }
            }
            else
                trackingStack.push(null);
            return true;
        }

        // Unmatched methods leave the stack untouched, and the caller must handle them.
        return false;
    }

    public InterceptionMethod[] getInterceptionMethods()
    {
        // The executor, run and call entries name no class. handleExecutorMethod checks the
        // receiver's interface at runtime, and run/call receivers are filtered by the map lookup.
        return new InterceptionMethod [] {
            // general tracking
            new EnhancedInterceptionMethod ("run", "()V", 6),
            new EnhancedInterceptionMethod ("call", "()Ljava/lang/Object;", 6),
            // Executors
            new InterceptionMethod ("execute", "(Ljava/lang/Runnable;)V"),
            new InterceptionMethod ("submit", "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod ("submit", "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod ("submit", "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;"),
            new InterceptionMethod ("invokeAll", "(Ljava/util/Collection;)Ljava/util/List;"),
            new InterceptionMethod ("invokeAll", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;"),
            new InterceptionMethod ("invokeAny", "(Ljava/util/Collection;)Ljava/lang/Object;"),
            new InterceptionMethod ("invokeAny", "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;"),
            new InterceptionMethod ("schedule", "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)" +
                "Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod ("schedule", "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)" +
                "Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod ("scheduleAtFixedRate",
                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            new InterceptionMethod ("scheduleWithFixedDelay",
                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"),
            // AWT
            new InterceptionMethod (CLASS_NAME_INVOCATION_EVENT, METHOD_NAME_CONSTRUCTOR,
                "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Z)V"),
            new InterceptionMethod (CLASS_NAME_INVOCATION_EVENT, "dispatch", "()V"),
            // SWT
            new InterceptionMethod (CLASS_NAME_DISPLAY, "asyncExec", "(Ljava/lang/Runnable;)V"),
            new InterceptionMethod (CLASS_NAME_DISPLAY, "syncExec", "(Ljava/lang/Runnable;)V"),
            // Thread start
            new InterceptionMethod (CLASS_NAME_THREAD, "start", "()V")
        };
    }

    public void setTrackingOptions(TrackingOptions trackingOptions)
    {
        // Null options leave all flags unchanged.
        if (trackingOptions == null)
            return;

        // Only indices 1 to 4 are set here; index 0 keeps its value.
        track[TRACKING_THREAD_START] = trackingOptions.isThreadStart();
        track[TRACKING_EXECUTORS] = trackingOptions.isExecutors();
        track[TRACKING_AWT] = trackingOptions.isAwt();
        track[TRACKING_SWT] = trackingOptions.isSwt();
    }

    public void setTrackingIds(List list)
    {
        if (list == null)
            return;

        // All flags are cleared first, so any kind missing from the list is switched off. Example:
        // [1, 3] enables thread start and AWT and disables executors and SWT.
        for (int i = 0; i < track.length; i++)
            track[i] = false;
        for (int i = 0; i < list.size(); i++)
        {
            // Elements must be Integers; ids outside 0 to 4 are ignored.
            int trackingId = ((Integer)list.get(i)).intValue();
            if (trackingId >= 0 && trackingId < track.length)
                track[trackingId] = true;
        }
    }

    public void setConfiguration(AgentProbeConfig newConfiguration, ProbeState state, boolean initialActivation)
    {
        // The flag is latched once and is not cleared by a later configuration.
        if (initialActivation && state == ProbeState.STATE_ENABLED)
            wasEnabledOnStartup = true;

        // Other config types leave the flags as they were.
        if (!(newConfiguration instanceof TrackingInterceptorConfig))
            return;

        setTrackingIds(((TrackingInterceptorConfig)newConfiguration).getTrackingIds());
    }
}
