/*
 * Samples the JVM's threads on a daemon thread and turns each thread that is blocked on a monitor
 * or inside Object.wait into a MonitorEvent. start and stop count their callers, and only the
 * first start and the last stop create or end the sampler. Each sample updates the open event of a
 * thread that still waits the same way, ends it when the wait changes or stops, and moves ended
 * events into a bounded history. getEvents returns the open events plus the history that ended
 * since a given time. All shared state is touched under the class lock.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.CallStacks;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.monitors.MonitorEvent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records the monitor events of the agent (contended monitor enters and monitor waits): while a
 * recording runs or a frontend is connected, it reads the JDK's ThreadMXBean every 10 ms
 * for the threads that are blocked on a monitor or wait in Object.wait, with the monitor and its
 * owner, and keeps each wait as an event until it ends.
 */
public class MonitorRecorder
{
    private static final int INTERVAL = 10;
    /**
     * Once the history grows past this, the oldest ended event is dropped, so getEvents cannot
     * return it any more.
     */
    private static final int MAX_HISTORY = 100000;

    /**
     * Count of start calls not yet matched by stop; the sampler runs while it is above zero.
     */
    private static int users;
    private static Thread sampler;
    /**
     * Pre-incremented before use, so the first event gets id 1.
     */
    private static long nextId;
    // thread id -> the MonitorEvent of its wait that goes on
    private static final Map ongoing = new HashMap();
    /**
     * Ended events, oldest first.
     */
    private static final LinkedList history = new LinkedList();

    public static synchronized void start()
    {
        // Only the first caller creates the thread; later calls just raise the count.
        if (users++ == 0)
        {
            sampler = new Thread("_zendeno_monitors")
            {
                public void run()
                {
                    try
                    {
                        while (!isInterrupted())
                        {
                            // The class lock is taken inside the sampling step, not across the
                            // sleep, so start, stop and getEvents can get in between samples.
                            sample();
                            Thread.sleep(INTERVAL);
                        }
                    } catch (InterruptedException e)
                    {
                        // stopped
                    }
                }
            };
            sampler.setDaemon(true);
            sampler.start();
        }
    }

    public static synchronized void stop()
    {
        if (--users == 0)
        {
            sampler.interrupt();
            sampler = null;
            // An empty sample marks no thread as waiting, so every open wait is ended at the
            // current time and moved into the history.
            sample(new ThreadInfo[0]);
        }
    }

    private static void sample()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Fetching only the top two frames is enough for getType to find Object.wait near the top
        // of the stack.
        sample(bean.getThreadInfo(bean.getAllThreadIds(), 2));
    }

    private static synchronized void sample(ThreadInfo[] infos)
    {
        long now = System.currentTimeMillis();
        Map threads = null;
        Set waiting = new HashSet();
        for (int i = 0; i < infos.length; i++)
        {
            ThreadInfo info = infos[i];
            // A null entry means the thread died after its id was read. Threads with the agent's
            // prefix, such as the sampler itself, are skipped.
            int type = info == null || info.getLockInfo() == null || info.getThreadName().startsWith("_zendeno") ? -1 : getType(info);
            if (type < 0)
            {
                continue;
            }
            Long threadId = Long.valueOf(info.getThreadId());
            // Collects the ids that still wait, so the loop below can end the waits of all other
            // threads.
            waiting.add(threadId);
            String monitor = info.getLockInfo().toString();
            MonitorEvent event = (MonitorEvent) ongoing.get(threadId);
            // The same wait goes on, so only its duration grows: for a start at 1000 and now at
            // 1030, the duration is 30.
            if (event != null && event.isSameWait(type, monitor, info.getLockOwnerId()))
            {
                event.setDuration(now - event.getStartTime());
                continue;
            }
            // A different wait of the same thread ends the old event now, before the new event
            // begins.
            if (event != null)
            {
                end(event, now);
            }
            // The thread map is built at most once per sample, and only when a new event needs
            // stack ids.
            if (threads == null)
            {
                threads = getThreads();
            }
            event = new MonitorEvent(++nextId, type, now, monitor, info.getThreadName(), getStackId((Thread) threads.get(threadId)));
            // The owner id is -1 when the monitor has no owner, and then no owner is set.
            if (info.getLockOwnerId() != -1)
            {
                event.setOwner(info.getLockOwnerId(), info.getLockOwnerName(),
                    getStackId((Thread) threads.get(Long.valueOf(info.getLockOwnerId()))));
            }
            ongoing.put(threadId, event);
        }
        // Removing through the iterator lets ended entries leave the map while it is being walked.
        for (Iterator it = ongoing.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (!waiting.contains(entry.getKey()))
            {
                end((MonitorEvent) entry.getValue(), now);
                it.remove();
            }
        }
    }

    /**
     * @return -1 for a thread that waits for no monitor
     */
    private static int getType(ThreadInfo info)
    {
        if (info.getThreadState() == Thread.State.BLOCKED)
        {
            return MonitorEvent.BLOCKING;
        }
        StackTraceElement[] stack = info.getStackTrace();
        for (int i = 0; i < stack.length; i++)
        {
            // The prefix check matches wait itself and any wait-named variant on the stack.
            if (stack[i].getClassName().equals("java.lang.Object") && stack[i].getMethodName().startsWith("wait"))
            {
                return MonitorEvent.WAITING;
            }
        }
        return -1;
    }

    private static void end(MonitorEvent event, long now)
    {
        event.setDuration(now - event.getStartTime());
        history.add(event);
        // Keeps the history at no more than MAX_HISTORY events.
        if (history.size() > MAX_HISTORY)
        {
            history.removeFirst();
        }
    }

    private static Map getThreads()
    {
        // Climbs to the root group so that enumerate sees every thread.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group.getParent() != null)
        {
            group = group.getParent();
        }
        // activeCount is only an estimate and threads may start in the meantime, so the array has
        // slack. Threads that do not fit are left out.
        Thread[] threads = new Thread[group.activeCount() * 2 + 10];
        Map result = new HashMap();
        for (int i = group.enumerate(threads) - 1; i >= 0; i--)
        {
            result.put(Long.valueOf(threads[i].getId()), threads[i]);
        }
        return result;
    }

    /**
     * The thread's call stack, as the engine takes it for probe events.
     */
    private static int getStackId(Thread thread)
    {
        // Returns 0 for a thread that is not found or when call trees are not being recorded.
        if (thread == null || !InstrumentationCallee.isCallTreeRecording())
        {
            return 0;
        }
        ThreadManager manager = InstrumentationCallee.getThreadManager(thread);
        int count = manager.getCurrentRequestCount();
        // Uses the innermost current request, or 0 when none is open.
        return CallStacks.getId(manager, count > 0 ? manager.getCurrentRequests()[count - 1] : 0);
    }

    /**
     * The waits that go on, and those that ended after the given time.
     */
    public static synchronized MonitorEventData getEvents(long sinceMillis)
    {
        List history = new ArrayList();
        for (Iterator it = MonitorRecorder.history.iterator(); it.hasNext();)
        {
            MonitorEvent event = (MonitorEvent) it.next();
            // Keeps events that ended at or after the given time: a start at 1000 with a duration
            // of 50 ends at 1050 and is kept for sinceMillis 1050.
            if (event.getStartTime() + event.getDuration() >= sinceMillis)
            {
                history.add(event);
            }
        }
        // Copies the open events into a new list, so later samples do not change the list that is
        // returned.
        return new MonitorEventData(new ArrayList(ongoing.values()), history);
    }
}
