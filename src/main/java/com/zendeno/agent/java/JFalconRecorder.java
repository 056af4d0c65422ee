package com.zendeno.agent.java;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.data.SnapshotHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records data for a while into a snapshot file, and announces the snapshots that the agent makes
 * for the frontend: recorded data (type 1), heap dumps (2) and thread dumps (3).
 * <p>
 * A file of recorded data is a snapshot as SnapshotFiles writes it: the answers that the agent
 * gives the frontend's commands at the end of the recording, with the telemetry samples of the
 * recording, and the call tree and method statistics that the call tree events of the recording
 * make.
 */
public class JFalconRecorder
{
    public static final int TYPE_RECORDED_DATA = 1;

    private static volatile boolean detached;

    /**
     * The engine's telemetry descriptions as {String[] names, int[] groups, long[] maxima}, or
     * null before the sampler started.
     */
    private static native Object[] getTelemetryDescriptions0();

    /**
     * The engine's telemetry rows sampled since the given time in ms.
     */
    private static native long[] getTelemetry0(long sinceMillis);

    /**
     * @param eventId -2 if the snapshot goes to the frontend's inbox, else -1
     */
    public static void addSnapshot(File file, String snapshotName, int eventId, int type)
    {
        System.err.println("ZendeNo> Saved " + snapshotName + (eventId == -2 ? " for the inbox" : "") + " in "
            + file.getAbsolutePath());
    }

    /**
     * Records on a thread of its own for the given time, then saves the data as a snapshot.
     */
    public static void recordJvmti(final int eventId, final String snapshotName, final JvmtiRecordParameters parameters)
    {
        // This is checked only when a recording is asked for. A thread that has already started
        // still records to the end.
        if (detached)
        {
            return;
        }
        Thread thread = new Thread("_zendeno_record")
        {
            public void run()
            {
                record(eventId, snapshotName, parameters);
            }
        };
        // A daemon thread, so a recording that is still sleeping does not keep the VM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private static void record(int eventId, String snapshotName, JvmtiRecordParameters parameters)
    {
        // Both are switched on before the start time is taken, and the finally block switches them
        // off again, also after a failure.
        AgentEnvironment.setActiveJFalcon(true);
        MonitorRecorder.start();
        try
        {
            long start = System.currentTimeMillis();
            long startNanos = System.nanoTime();
            boolean wasRecording = false;
            if (parameters.isRecordCallTree())
            {
                // The events from before are taken and dropped, so the events taken after the
                // sleep start with this recording.
                InstrumentationCallee.takeEvents();
                // The earlier state is kept, so that the end of the recording switches call tree
                // recording off only if it was off before.
                wasRecording = InstrumentationCallee.setCallTreeRecording(true);
                // the stacks are replayed, so that the recording's events start with the methods
                // entered before it, also when call tree recording was on
                InstrumentationCallee.setCallStackState(ThreadManager.STATE_INVALID);
            }
            // Seconds to ms: 10 gives 10000. The long factor keeps the product from overflowing
            // int.
            Thread.sleep(parameters.getRecordingTime() * 1000L);
            // Without call tree recording, the call tree and the method statistics are built from
            // no events and stay empty.
            long[] events = new long[0];
            if (parameters.isRecordCallTree())
            {
                if (!wasRecording)
                {
                    InstrumentationCallee.setCallTreeRecording(false);
                }
                events = InstrumentationCallee.takeEvents();
            }
            // Taken before the file is written, so calls still open end with the recording and not
            // after the write.
            long endNanos = System.nanoTime();
            // The temporary file is kept. Its path is what addSnapshot prints.
            File file = File.createTempFile("jfal", ".jfs");
            write(file, snapshotName, start, events, startNanos, endNanos);
            addSnapshot(file, snapshotName, eventId, TYPE_RECORDED_DATA);
        } catch (Exception e)
        {
            JavaCommunication.reportThrowable("could not record data", e, false);
        } finally
        {
            MonitorRecorder.stop();
            AgentEnvironment.setActiveJFalcon(false);
        }
    }

    private static void write(File file, String snapshotName, long since, long[] events, long startNanos, long endNanos)
        throws IOException
    {
        // An EnumMap holds the results in the order of the Command constants.
        Map results = new EnumMap(Command.class);
        Command[] commands = Command.values();
        for (int i = 0; i < commands.length; i++)
        {
            // the probes' recording state is no section of the file
            if (commands[i] != Command.PROBE_RECORDING)
            {
                // Each command is answered without an argument. The recording's start limits the
                // telemetry and monitor events to those of the recording.
                results.put(commands[i], JavaCommunication.answer(commands[i], null, since));
            }
        }
        // These replace the live answers with the ones made from this recording's events.
        results.put(Command.METHOD_STATISTICS, MethodStatisticsRecorder.of(events));
        CallTreeSection callTree = buildCallTree(events, startNanos, endNanos);
        results.put(Command.CPU_CALL_TREE, new CpuCallTreeData(callTree));
        // The header's length is in ms since the start: a start at 1000 and a write at 11050 give
        // 10050.
        SnapshotFiles.write(file, new SnapshotHeader(since, System.currentTimeMillis() - since),
            new SnapshotInfo(snapshotName, TYPE_RECORDED_DATA), JavaCommunication.getSettings(),
            JavaCommunication.getConfiguration(), results, callTree);
    }

    /**
     * The engine's telemetry samples since the given time in ms, with the descriptions of their
     * values.
     */
    static TelemetryData getTelemetryData(long sinceMillis)
    {
        Object[] descriptions = getTelemetryDescriptions0();
        // Before the sampler starts there are no names, so each row holds only its 4 fixed values.
        String[] names = descriptions == null ? new String[0] : (String[]) descriptions[0];
        HeapStructure[] structures = new HeapStructure[names.length];
        for (int i = 0; i < names.length; i++)
        {
            // The groups and the maxima are parallel to the names, one entry per value.
            structures[i] = new HeapStructure(names[i], ((int[]) descriptions[1])[i], ((long[]) descriptions[2])[i]);
        }
        long[] telemetry = getTelemetry0(sinceMillis);
        // Each row has 4 fixed longs and one per named value. With 3 names a row is 7 longs.
        int rowWidth = 4 + names.length;
        List entries = new ArrayList();
        // A partial row at the end is left out.
        for (int i = 0; i + rowWidth <= telemetry.length; i += rowWidth)
        {
            long[] row = new long[rowWidth];
            System.arraycopy(telemetry, i, row, 0, rowWidth);
            entries.add(new TelemetryData.TelemetryEntry(row));
        }
        return new TelemetryData(structures, entries);
    }

    /**
     * The call tree of all threads from the call tree events: each entry adds a call of the method
     * below the method on top of the thread's stack, each exit the time since the entry; a reset
     * empties the thread's stack. Calls replayed from a stack run from the start, calls still open
     * at the end until the end (times in System.nanoTime()).
     */
    static CallTreeSection buildCallTree(long[] events, long start, long end)
    {
        CallTree root = new CallTree(0, (short) 0);
        Map names = new TreeMap();
        Map stacks = new HashMap();
        // Each event is 4 longs: type, thread id, method id and time.
        for (int i = 0; i < events.length; i += 4)
        {
            Long threadId = new Long(events[i + 1]);
            LinkedList stack = (LinkedList) stacks.get(threadId);
            if (stack == null)
            {
                stack = new LinkedList();
                stacks.put(threadId, stack);
            }
            if (events[i] == InstrumentationCallee.EVENT_ENTER)
            {
                int methodId = (int) events[i + 2];
                CallTree parent = stack.isEmpty() ? root : ((CallFrame) stack.getLast()).node;
                // The line number is always 0, so all calls of a method below the same parent add
                // up in one node.
                CallTree node = parent.addOrGetChild(new IdLineNumberPair(methodId, (short) 0), CallTree.CHILD_CREATOR);
                // A time of -1 marks an entry replayed from a stack. Its call runs from the start.
                stack.addLast(new CallFrame(node, events[i + 3] == -1 ? start : events[i + 3]));
                names.put(new Integer(methodId), String.valueOf(Transformer.getMethodName(methodId)));
            } else if (events[i] == InstrumentationCallee.EVENT_EXIT && !stack.isEmpty())
            {
                CallFrame frame = (CallFrame) stack.removeLast();
                frame.node.addValue(events[i + 3] - frame.enterTime, 1);
            } else if (events[i] == InstrumentationCallee.EVENT_RESET)
            {
                // The frames on the stack are dropped without a time.
                stacks.remove(threadId);
            }
        }
        // Calls still open at the end run until the end. For a call entered at 4 and an end of 10,
        // that adds 6.
        for (Iterator it = stacks.values().iterator(); it.hasNext();)
        {
            for (Iterator frames = ((LinkedList) it.next()).iterator(); frames.hasNext();)
            {
                CallFrame frame = (CallFrame) frames.next();
                frame.node.addValue(end - frame.enterTime, 1);
            }
        }
        return new CallTreeSection(names, root);
    }

    /**
     * One call on a thread's stack: its node in the tree and its entry time in System.nanoTime().
     */
    private static class CallFrame
    {
        final CallTree node;
        final long enterTime;

        CallFrame(CallTree node, long enterTime)
        {
            this.node = node;
            this.enterTime = enterTime;
        }
    }

    /**
     * No recording starts after this; running ones end as planned.
     */
    public static void detach()
    {
        detached = true;
    }

    /**
     * Both are switched off whatever their state was before, unlike at the end of a recording.
     */
    public static void stopAllJFalconRecording()
    {
        InstrumentationCallee.setJFalconRecording(false);
        InstrumentationCallee.setCallTreeRecording(false);
    }
}
