package com.zendeno.agent;

import com.zendeno.agent.java.MethodStatisticsRecorder;
import com.zendeno.agent.java.Transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Callee methods for the method entry and exit calls that the engine adds to the classes that the
 * Transformer chooses. Each thread has a ThreadManager with its call stack. While call tree
 * recording is on, the enter and exit events go into one buffer, from which the recorder takes
 * them: 4 longs per event, the type, the thread manager id, the method id and System.nanoTime(),
 * -1 for an entry whose time is unknown because it was replayed from a stack. Running method
 * statistics get each event too.
 */
public class InstrumentationCallee
{
    public static final int EVENT_ENTER = 0;
    public static final int EVENT_EXIT = 1;
    public static final int EVENT_RESET = 2;
    /**
     * The method on top of the thread's stack runs as an exceptional method.
     */
    public static final int EVENT_EXCEPTIONAL = 3;

    /**
     * Guards the instrumentation decisions and the call stack states.
     */
    public static final Object monitor = new Object();

    /**
     * Frames deeper than this are kept on the stack but issue no events.
     */
    public static int maxJFalconStack = 1000;

    /**
     * Whether a JFalcon recording runs; its call tree recording may pause, as for retransforms.
     */
    public static boolean currentJFalconRecording;

    /**
     * Read without a lock on every instrumented call and written only under the monitor.
     */
    private static volatile boolean callTreeRecording;

    /**
     * ThreadManager checks for overhead only after this many entries.
     */
    private static final int OVERHEAD_CHECK_CALLS = 10000;

    /**
     * Events beyond this count are dropped until the recorder takes the buffer.
     */
    private static final int MAX_EVENTS = 1 << 20;

    private static final Object eventLock = new Object();
    /**
     * Holds 4 longs per event. It starts with room for 1024 events and doubles up to 4 *
     * MAX_EVENTS, which it reaches after 10 doublings.
     */
    private static long[] events = new long[4 * 1024];
    private static int eventCount;
    /**
     * System.nanoTime() when the buffer's events began: when it was emptied or recording went on with it empty.
     */
    public static volatile long eventsStart = System.nanoTime();

    /**
     * Caches the thread's manager so that entry and exit calls skip the monitor.
     */
    private static final ThreadLocal threadManager = new ThreadLocal();

    /**
     * Thread to ThreadManager, under the monitor.
     */
    private static final Map threadManagers = new WeakHashMap();
    /**
     * Ids start at 1 and are given under the monitor, so they are unique. They are independent of
     * Thread.getId().
     */
    private static long threadManagerCount;

    public static ThreadManager getThreadManager()
    {
        ThreadManager manager = (ThreadManager) threadManager.get();
        if (manager == null)
        {
            manager = getThreadManager(Thread.currentThread());
            threadManager.set(manager);
        }
        return manager;
    }

    /**
     * The thread manager of any thread, created for a thread that has none yet.
     */
    public static ThreadManager getThreadManager(Thread thread)
    {
        synchronized (monitor)
        {
            ThreadManager manager = (ThreadManager) threadManagers.get(thread);
            if (manager == null)
            {
                manager = new ThreadManager(thread);
                manager.threadId = ++threadManagerCount;
                threadManagers.put(thread, manager);
            }
            return manager;
        }
    }

    /**
     * Called first in an instrumented method. ThreadManager looks for this name in stack traces.
     */
    public static void __zendeno_jfalcon_enterMethod(int methodId)
    {
        if (callTreeRecording)
        {
            ThreadManager manager = getThreadManager();
            if (manager.shouldEnter(methodId))
            {
                // The line is unknown; the entry is measured and gets the overhead check.
                enterMethod(methodId, (short) -1, true, manager.threadId, true);
            }
        }
    }

    /**
     * Called at each return of an instrumented method and when an exception leaves it.
     */
    public static void __zendeno_jfalcon_exitMethod(int methodId)
    {
        if (callTreeRecording)
        {
            ThreadManager manager = getThreadManager();
            if (manager.shouldExit(methodId))
            {
                addEvent(EVENT_EXIT, manager.threadId, methodId, System.nanoTime());
            }
        }
    }

    /**
     * Records an entry.
     *
     * @param lineNumber    the line of the call, -1 if unknown; not recorded
     * @param measured      false for entries replayed from a stack, whose time is unknown
     * @param checkOverhead whether the thread's entry rate is checked for overhead
     */
    public static void enterMethod(int methodId, short lineNumber, boolean measured, long threadId,
        boolean checkOverhead)
    {
        // The time is read once so the event and the overhead check get the same value.
        long time = System.nanoTime();
        addEvent(EVENT_ENTER, threadId, methodId, measured ? time : -1);
        if (checkOverhead)
        {
            ThreadManager manager = getThreadManager();
            // Checks while lastEnterTime is still 0 or once lastEnterCount reaches
            // OVERHEAD_CHECK_CALLS; ThreadManager keeps both counters.
            if (manager.lastEnterCount >= OVERHEAD_CHECK_CALLS || manager.lastEnterTime == 0)
            {
                manager.checkInClassOverhead(time, methodId);
            }
        }
    }

    /**
     * Marks the method on top of the current thread's stack as a run of an exceptional method.
     */
    public static void enterExceptionalMethod()
    {
        if (callTreeRecording)
        {
            ThreadManager manager = getThreadManager();
            // The method id is the top of the thread's stack, not an argument.
            addEvent(EVENT_EXCEPTIONAL, manager.threadId, manager.getCurrentMethod(), System.nanoTime());
        }
    }

    /**
     * The thread's stack is built anew; the events before this one no longer apply to it.
     */
    public static void resetThreadManager(long threadId)
    {
        // Method id 0 is used because the reset concerns the whole thread.
        addEvent(EVENT_RESET, threadId, 0, System.nanoTime());
    }

    private static void addEvent(int type, long threadId, int methodId, long time)
    {
        // Statistics get every event outside eventLock and before the limit, so they also see
        // events that the buffer drops.
        MethodStatisticsRecorder.addEvent(type, threadId, methodId, time);
        synchronized (eventLock)
        {
            // A full buffer grows from 4096 longs to 8192 and so on; growth stops once it holds
            // MAX_EVENTS events.
            if (eventCount * 4 == events.length)
            {
                if (eventCount == MAX_EVENTS)
                {
                    // Events are dropped until takeEvents empties the buffer, and no count of
                    // drops is kept.
                    return;
                }
                long[] old = events;
                events = new long[old.length * 2];
                System.arraycopy(old, 0, events, 0, old.length);
            }
            int i = eventCount++ * 4;
            events[i] = type;
            events[i + 1] = threadId;
            events[i + 2] = methodId;
            events[i + 3] = time;
        }
    }

    /**
     * Returns the events recorded so far, which stay in the buffer.
     */
    public static long[] copyEvents()
    {
        synchronized (eventLock)
        {
            // Only the filled part is copied; the count and eventsStart stay as they are.
            long[] copy = new long[eventCount * 4];
            System.arraycopy(events, 0, copy, 0, copy.length);
            return copy;
        }
    }

    /**
     * Returns the events recorded so far and empties the buffer.
     */
    public static long[] takeEvents()
    {
        synchronized (eventLock)
        {
            long[] taken = new long[eventCount * 4];
            System.arraycopy(events, 0, taken, 0, taken.length);
            eventCount = 0;
            // Set under eventLock, so it matches the emptied buffer.
            eventsStart = System.nanoTime();
            return taken;
        }
    }

    /**
     * Gives a class that a probe recognizes, such as a web service implementation, its component
     * type.
     * @return true the first time the class gets a component type
     */
    public static boolean registerClass(Class c, int componentType)
    {
        return Transformer.getInstance().registerComponentType(c, componentType);
    }

    public static boolean isCallTreeRecording()
    {
        return callTreeRecording;
    }

    /**
     * Switches call tree recording, and allocation recording with it. The stacks are not kept while
     * it is off, so switching it on lets every thread build its stack anew.
     *
     * @return whether it was on
     */
    public static boolean setCallTreeRecording(boolean recording)
    {
        synchronized (monitor)
        {
            boolean wasRecording = callTreeRecording;
            if (recording && !wasRecording)
            {
                // Events still waiting keep their start time; only an empty buffer starts now.
                if (eventCount == 0)
                {
                    eventsStart = System.nanoTime();
                }
                // No events were recorded while recording was off, so every thread's stack is
                // invalidated and rebuilt.
                setCallStackState(ThreadManager.STATE_INVALID);
            }
            callTreeRecording = recording;
            // Allocation recording follows call tree recording.
            InstrumentationCalleeSimple.allocRecording = recording;
            return wasRecording;
        }
    }

    public static void setCallStackState(int callStackState)
    {
        synchronized (monitor)
        {
            // Iterates over a copy, so the map may change during the loop.
            for (Iterator it = new ArrayList(threadManagers.values()).iterator(); it.hasNext();)
            {
                ((ThreadManager) it.next()).setCallStackState(callStackState);
            }
        }
    }

    public static void setJFalconRecording(boolean recording)
    {
        currentJFalconRecording = recording;
    }
}
