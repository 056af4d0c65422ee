package com.zendeno.agent.java;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.InstrumentationCallee;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Records data for a while into a snapshot file, and announces the snapshots that the agent makes
 * for the frontend: recorded data (type 1), heap dumps (2) and thread dumps (3).
 * <p>
 * A file of recorded data holds, as DataOutputStream writes them: the format version; the
 * telemetry descriptions (a count, then name, group and maximum of each); the telemetry samples of
 * the recording (a count of longs, then rows of the time in ms, the heap size, the free heap, the
 * thread count and one value per description); the call tree events (a count, then type byte,
 * thread manager id, method id and time of each, as InstrumentationCallee keeps them); the names of
 * their method ids (a count, then id and name of each).
 */
public class JFalconRecorder
{
    public static final int FORMAT_VERSION = 1;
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
        thread.setDaemon(true);
        thread.start();
    }

    private static void record(int eventId, String snapshotName, JvmtiRecordParameters parameters)
    {
        AgentEnvironment.setActiveJFalcon(true);
        try
        {
            long start = System.currentTimeMillis();
            boolean wasRecording = false;
            if (parameters.isRecordCallTree())
            {
                InstrumentationCallee.takeEvents();
                wasRecording = InstrumentationCallee.setCallTreeRecording(true);
            }
            Thread.sleep(parameters.getRecordingTime() * 1000L);
            long[] events = new long[0];
            if (parameters.isRecordCallTree())
            {
                if (!wasRecording)
                {
                    InstrumentationCallee.setCallTreeRecording(false);
                }
                events = InstrumentationCallee.takeEvents();
            }
            File file = File.createTempFile("jfal", ".jfs");
            write(file, start, events);
            addSnapshot(file, snapshotName, eventId, TYPE_RECORDED_DATA);
        } catch (Exception e)
        {
            JavaCommunication.reportThrowable("could not record data", e, false);
        } finally
        {
            AgentEnvironment.setActiveJFalcon(false);
        }
    }

    private static void write(File file, long since, long[] events) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try
        {
            out.writeInt(FORMAT_VERSION);
            Object[] descriptions = getTelemetryDescriptions0();
            String[] names = descriptions == null ? new String[0] : (String[]) descriptions[0];
            out.writeInt(names.length);
            for (int i = 0; i < names.length; i++)
            {
                out.writeUTF(names[i]);
                out.writeInt(((int[]) descriptions[1])[i]);
                out.writeLong(((long[]) descriptions[2])[i]);
            }
            long[] telemetry = getTelemetry0(since);
            out.writeInt(telemetry.length);
            for (int i = 0; i < telemetry.length; i++)
            {
                out.writeLong(telemetry[i]);
            }
            Set methodIds = new TreeSet();
            out.writeInt(events.length / 4);
            for (int i = 0; i < events.length; i += 4)
            {
                out.writeByte((int) events[i]);
                out.writeLong(events[i + 1]);
                out.writeInt((int) events[i + 2]);
                out.writeLong(events[i + 3]);
                if (events[i] != InstrumentationCallee.EVENT_RESET)
                {
                    methodIds.add(new Integer((int) events[i + 2]));
                }
            }
            out.writeInt(methodIds.size());
            for (Iterator it = methodIds.iterator(); it.hasNext();)
            {
                int methodId = ((Integer) it.next()).intValue();
                out.writeInt(methodId);
                out.writeUTF(String.valueOf(Transformer.getMethodName(methodId)));
            }
        } finally
        {
            out.close();
        }
    }

    /**
     * No recording starts after this; running ones end as planned.
     */
    public static void detach()
    {
        detached = true;
    }

    public static void stopAllJFalconRecording()
    {
        InstrumentationCallee.setJFalconRecording(false);
        InstrumentationCallee.setCallTreeRecording(false);
    }
}
