package com.zendeno.agent.java;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.core.comm.commands.MethodStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The times of the calls of the instrumented methods, from the call tree events as
 * InstrumentationCallee makes them: an exit ends the call that its thread entered last, a reset
 * empties the thread's stack, and an entry replayed from a stack (time -1) gives no time. While the
 * frontend has the statistics run, the callee hands each event to the live statistics; a recording
 * makes its own from its events.
 */
public class MethodStatisticsRecorder
{
    /**
     * Calls beyond this count are not kept, as the callee drops events beyond its buffer.
     */
    private static final int MAX_CALLS = 1 << 20;

    /**
     * Volatile, so the callee's threads see a new live recorder and a change of the running flag.
     */
    private static volatile boolean running;
    private static volatile MethodStatisticsRecorder live = new MethodStatisticsRecorder();
    /**
     * This is read and written only inside the synchronized answer.
     */
    private static boolean wasCallTreeRecording;

    /**
     * Thread id to the calls on its stack, each {method id, entry time}.
     */
    private final Map stacks = new HashMap();
    /**
     * Method id to the times of its calls, each long[] {count, time, ...}.
     */
    private final Map times = new TreeMap();
    private int calls;

    /**
     * Called by the callee with each call tree event.
     */
    public static void addEvent(int type, long threadId, int methodId, long time)
    {
        if (running)
        {
            live.add(type, threadId, methodId, time);
        }
    }

    /**
     * The method statistics of a recording's events (4 longs each, as the callee hands them out).
     */
    static MethodStatistics of(long[] events)
    {
        MethodStatisticsRecorder recorder = new MethodStatisticsRecorder();
        for (int i = 0; i < events.length; i += 4)
        {
            recorder.add((int) events[i], events[i + 1], (int) events[i + 2], events[i + 3]);
        }
        // false: a recording's statistics are finished, not running.
        return recorder.result(false);
    }

    /**
     * The live statistics, after starting (anew) or stopping them if the switch is not null.
     * Starting switches call tree recording on; stopping switches it off again unless it was on.
     */
    static synchronized MethodStatistics answer(MethodStatistics.Switch on)
    {
        if (on != null && on.isOn() && !running)
        {
            // A new recorder, so starting again drops the earlier statistics.
            live = new MethodStatisticsRecorder();
            running = true;
            wasCallTreeRecording = InstrumentationCallee.setCallTreeRecording(true);
        } else if (on != null && !on.isOn() && running)
        {
            running = false;
            if (!wasCallTreeRecording)
            {
                InstrumentationCallee.setCallTreeRecording(false);
            }
        }
        return live.result(running);
    }

    private synchronized void add(int type, long threadId, int methodId, long time)
    {
        Long thread = new Long(threadId);
        List stack = (List) stacks.get(thread);
        if (type == InstrumentationCallee.EVENT_ENTER)
        {
            if (stack == null)
            {
                stack = new ArrayList();
                stacks.put(thread, stack);
            }
            stack.add(new long[] {methodId, time});
        } else if (type == InstrumentationCallee.EVENT_EXIT && stack != null && !stack.isEmpty())
        {
            long[] call = (long[]) stack.remove(stack.size() - 1);
            // A replayed entry gives no time. The cap counts calls of all methods together, up to
            // 1048576.
            if (call[1] != -1 && calls < MAX_CALLS)
            {
                Integer method = new Integer((int) call[0]);
                long[] methodTimes = (long[]) times.get(method);
                // Slot 0 holds the count, so the array is full when the count is its length minus
                // 1. It grows from 8 to 16 to 32 longs, which hold 7, 15 and 31 times.
                if (methodTimes == null || methodTimes[0] == methodTimes.length - 1)
                {
                    long[] old = methodTimes;
                    methodTimes = new long[old == null ? 8 : old.length * 2];
                    if (old != null)
                    {
                        System.arraycopy(old, 0, methodTimes, 0, old.length);
                    }
                    times.put(method, methodTimes);
                }
                // The pre-increment puts the first time at index 1.
                methodTimes[(int) ++methodTimes[0]] = time - call[1];
                calls++;
            }
        } else if (type == InstrumentationCallee.EVENT_RESET)
        {
            stacks.remove(thread);
        }
    }

    private synchronized MethodStatistics result(boolean recording)
    {
        MethodStatistics statistics = new MethodStatistics(recording);
        for (Iterator it = times.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            int method = ((Integer) entry.getKey()).intValue();
            long[] methodTimes = (long[]) entry.getValue();
            // Only the recorded times are copied, not the spare slots.
            long[] recorded = new long[(int) methodTimes[0]];
            System.arraycopy(methodTimes, 1, recorded, 0, recorded.length);
            statistics.add(method, String.valueOf(Transformer.getMethodName(method)), recorded);
        }
        return statistics;
    }
}
