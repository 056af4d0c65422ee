package com.zendeno.agent.java;

import com.zendeno.agent.Agent;
import com.zendeno.agent.CallStacks;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.InstrumentationCalleeSimple;
import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.agent.util.data.series.SampleSeries;
import com.zendeno.attach.JvmInfo;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.Settings;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.MethodStatistics;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.ProbeRecording;
import com.zendeno.core.comm.commands.ProbeTelemetriesData;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.data.ThreadInfo;
import com.zendeno.core.data.results.TotalHeapUsage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The agent's side of the connection to the frontend: its messages, each printed on stderr, and
 * the answers to the frontend's commands. A frontend on this machine connects to the port that
 * the agent listens on; the agent sends the version of its answers, then answers each command
 * name (with a flag whether its argument follows, and the argument) with the result as it writes
 * itself, as a snapshot file holds them. One frontend is served
 * at a time.
 */
public class JavaCommunication
{
    /**
     * Type of a message that warns the user.
     */
    public static final int MESSAGE_WARNING = 1;

    /**
     * The properties of the VM that the settings of a snapshot hold.
     */
    private static final String[] SETTINGS = {"java.version", "java.vendor", "java.vm.name", "os.name", "os.arch",
        "sun.java.command", "user.dir"};

    public static void addWarning(String warning)
    {
        addMessage(MESSAGE_WARNING, warning);
    }

    /**
     * @param type MESSAGE_WARNING, 2 for a class removed from the call tree, 3 for a list of them
     */
    public static void addMessage(int type, String message)
    {
        System.err.println("ZendeNo> " + message);
    }

    /**
     * @param printStackTrace whether the stack trace is printed too
     */
    public static void reportThrowable(String message, Throwable t, boolean printStackTrace)
    {
        System.err.println("ZendeNo> " + message + ": " + t);
        if (printStackTrace)
        {
            t.printStackTrace();
        }
    }

    /**
     * Listens on the port of the loopback interface (0 for any free one) and makes it known. If
     * the port cannot be had, the agent runs without a connection; the port is made known all the
     * same, so that the tools see the VM as profiled.
     */
    public static void start(int port)
    {
        try
        {
            // The backlog is 1 and only the loopback address is bound, so only a frontend on this
            // machine can connect. The single serving thread takes one frontend at a time.
            final ServerSocket serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            // The port actually bound is registered. It differs from the argument when the
            // argument is 0.
            RegistrationClient.register(serverSocket.getLocalPort());
            Thread thread = new Thread("_zendeno_communication")
            {
                public void run()
                {
                    // This loop never ends. After a connection ends or fails, the next accept
                    // serves the next frontend.
                    while (true)
                    {
                        try
                        {
                            serve(serverSocket.accept());
                        } catch (Exception e)
                        {
                            reportThrowable("the connection to the frontend ended", e, false);
                        }
                    }
                }
            };
            // A daemon thread, so waiting for a frontend never keeps the VM alive.
            thread.setDaemon(true);
            // a thread of an agent loaded by attach inherits no context class loader
            thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
            thread.start();
        } catch (IOException e)
        {
            reportThrowable("could not listen on port " + port, e, false);
            // No socket listens on this port. It is registered only so the tools see the VM as
            // profiled.
            RegistrationClient.register(port);
        }
    }

    private static void serve(Socket socket) throws IOException
    {
        // The property is set only while a frontend is connected. The finally block clears it.
        System.setProperty(JvmInfo.CONNECTED_PROPERTY, "true");
        // This is paired with the stop in the finally block, as it is for a recording.
        MonitorRecorder.start();
        try
        {
            StreamInput in = new StreamInput(new BufferedInputStream(socket.getInputStream()));
            StreamOutput out = new StreamOutput(new BufferedOutputStream(socket.getOutputStream()));
            // The version comes first, so the frontend reads every answer in that format.
            out.writeInt(SnapshotFiles.FORMAT_VERSION);
            out.flush();
            while (true)
            {
                String commandName;
                try
                {
                    // End of stream before a command name is the normal end of the connection. End
                    // of stream anywhere else throws, and the accept loop reports it.
                    commandName = in.readUTF();
                } catch (EOFException e)
                {
                    return;
                }
                // An unknown name throws IllegalArgumentException and ends the connection.
                Command command = Command.valueOf(commandName);
                // The flag is read before the argument, and the argument only when the flag is
                // set.
                Streamable argument = in.readBoolean() ? command.createArgument() : null;
                if (argument != null)
                {
                    argument.readExternal(in, SnapshotFiles.FORMAT_VERSION);
                }
                // A start of 0 includes all telemetry samples.
                answer(command, argument, 0).writeExternal(out, SnapshotFiles.FORMAT_VERSION);
                // The answer is flushed each time, because the frontend waits for it before
                // sending the next command.
                out.flush();
            }
        } finally
        {
            System.clearProperty(JvmInfo.CONNECTED_PROPERTY);
            MonitorRecorder.stop();
            socket.close();
        }
    }

    /**
     * The answer to a command from what the agent records now.
     *
     * @param argument    the command's argument, null for none
     * @param sinceMillis the time from which on telemetry samples are included
     */
    public static CommandResult answer(Command command, Streamable argument, long sinceMillis) throws IOException
    {
        switch (command)
        {
            case GET_CLASSES:
                // The names are sorted. When classes of different loaders share a name, the last
                // one read wins.
                Map classes = new TreeMap();
                Class[] loadedClasses = Transformer.getInstance().getAllLoadedClasses();
                for (int i = 0; i < loadedClasses.length; i++)
                {
                    classes.put(loadedClasses[i].getName(),
                        new Integer(Transformer.getInstance().getComponentType(loadedClasses[i])));
                }
                // The copy is made holding the map's lock, so a writer that holds the same lock
                // cannot change the map during it.
                synchronized (Agent.getDisplayNames())
                {
                    return new ClassInfo(classes, new TreeMap(Agent.getDisplayNames()));
                }
            case THREAD_DESCRIPTIONS:
                List threads = new ArrayList();
                // These are the threads alive at this moment.
                for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
                {
                    Thread thread = (Thread) it.next();
                    ThreadGroup group = thread.getThreadGroup();
                    // the id that the agent gives the thread, which its probes' events and payloads carry
                    threads.add(new ThreadInfo(InstrumentationCallee.getThreadManager(thread).threadId, thread.getName(),
                        group == null ? "" : group.getName()));
                }
                return new ThreadDescriptions(threads, new HeapStructure[0]);
            case TELEMETRY_DATA:
                return JFalconRecorder.getTelemetryData(sinceMillis);
            case GET_PROBE_DESCRIPTIONS:
                List probes = new ArrayList();
                for (Iterator it = getProbeContexts().entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    ProbeContextImpl context = (ProbeContextImpl) entry.getValue();
                    probes.add(new Probe((String) entry.getKey(), getTelemetries(context), context));
                }
                return new ProbeDescriptions(probes);
            case METHOD_STATISTICS:
                return MethodStatisticsRecorder.answer((MethodStatistics.Switch) argument);
            case HEAP_HISTOGRAM:
                ByteArrayOutputStream histogram = new ByteArrayOutputStream();
                DumpCreator.heapHisto(new DataOutputStream(histogram));
                return new TotalHeapUsage(new DataInputStream(new ByteArrayInputStream(histogram.toByteArray())));
            case CALL_STACKS:
                return getCallStacks();
            case MONITOR_EVENTS:
                return MonitorRecorder.getEvents(sinceMillis);
            case CPU_CALL_TREE:
                // Replayed entries, whose time is -1, start at eventsStart.
                long start = InstrumentationCallee.eventsStart;
                // The events are copied, not taken, so a running recording still gets them.
                return new CpuCallTreeData(JFalconRecorder.buildCallTree(InstrumentationCallee.copyEvents(), start, System.nanoTime()));
            case PROBE_RECORDING:
                // Without an argument the state is only reported, not changed.
                if (argument != null)
                {
                    ProbeRecording.Request request = (ProbeRecording.Request) argument;
                    AnnotationHandler.setProbeRecording(request.getCommand(), request.getData());
                }
                return new ProbeRecording(new DataInputStream(new ByteArrayInputStream(AnnotationHandler.getProbeRecording())));
            case ALLOCATIONS:
                if (argument != null)
                {
                    // The new rate is set before the answer is made.
                    InstrumentationCalleeSimple.setAllocationRate(((AllocationTreeData.Rate) argument).getRate());
                }
                return getAllocations();
            default:
                // Every other command gets the probe telemetries.
                return getProbeTelemetries();
        }
    }

    /**
     * The probes that the frontend is sent, the hidden ones left out, by name.
     */
    private static Map getProbeContexts()
    {
        Map contexts = new TreeMap();
        // The entries are copied into an array first, so the loop does not iterate the map itself.
        Object[] entries = AnnotationHandler.getJavaCollector().nameToProbeContext.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            ProbeContextImpl context = (ProbeContextImpl) ((Map.Entry) entries[i]).getValue();
            if (!context.isHidden())
            {
                contexts.put(((Map.Entry) entries[i]).getKey(), context);
            }
        }
        return contexts;
    }

    /**
     * The call stacks that the events refer to, with the names of their methods.
     */
    private static CallStackData getCallStacks()
    {
        int[][] nodes = CallStacks.getNodes();
        Map names = new TreeMap();
        // nodes[0] holds the parents and nodes[1] the method ids. Node n is at index n - 1, and 0
        // means no method.
        for (int i = 0; i < nodes[1].length; i++)
        {
            String name = nodes[1][i] == 0 ? null : Transformer.getMethodName(nodes[1][i]);
            if (name != null)
            {
                names.put(Integer.valueOf(nodes[1][i]), name);
            }
        }
        return new CallStackData(getConfiguration().getRecordParameters().isRecordCallTree(), nodes, names);
    }

    /**
     * The engine's recorded allocations: below the methods of the call stack that each was made
     * in, its class, in the tree of the live or of the collected objects.
     */
    private static AllocationTreeData getAllocations()
    {
        long[] allocations = InstrumentationCalleeSimple.getAllocations();
        int[][] nodes = CallStacks.getNodes();
        CallTree[] roots = {new CallTree(0, (short) 0), new CallTree(0, (short) 0)};
        Map names = new TreeMap();
        for (int i = 0; i < allocations.length; i += 4)
        {
            LinkedList ids = new LinkedList();
            // The class id is negated so that it does not fall together with method ids in the
            // tree. Class 12 becomes node -12 and is named under 12.
            ids.add(new Integer((int) -allocations[i + 1]));
            // up to the thread's root, which is left out
            for (int node = (int) allocations[i]; nodes[0][node - 1] != 0; node = nodes[0][node - 1])
            {
                ids.addFirst(new Integer(nodes[1][node - 1]));
            }
            // A flag of 1 puts the allocation in the first tree; any other value puts it in the
            // second.
            CallTree tree = roots[allocations[i + 3] == 1 ? 0 : 1];
            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                int id = ((Integer) it.next()).intValue();
                names.put(new Integer(Math.abs(id)), String.valueOf(Transformer.getMethodName(Math.abs(id))));
                tree = tree.addOrGetChild(new IdLineNumberPair(id, (short) 0), CallTree.CHILD_CREATOR);
                // Every node on the path adds the value, so a node holds the total of everything
                // below it.
                tree.addValue(allocations[i + 2], 1);
            }
        }
        return new AllocationTreeData(names, roots[0], roots[1]);
    }

    private static List getTelemetries(ProbeContextImpl context)
    {
        return context.getMetaData() == null ? new ArrayList() : context.getMetaData().getTelemetries();
    }

    /**
     * The ticks of the probe telemetries and each probe's values since its first tick, one series
     * per telemetry that is no group start; read from the probe as it writes its telemetries.
     */
    private static ProbeTelemetriesData getProbeTelemetries() throws IOException
    {
        IntArrayList times = AnnotationHandler.getJavaCollector().telemetryTimes;
        // The ticks are locked while the probes are read, so the ticks and the series match.
        synchronized (times)
        {
            List entries = new ArrayList();
            for (Iterator it = getProbeContexts().entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ((ProbeContextImpl) entry.getValue()).writeTelemetries(new DataOutputStream(bytes), false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                // This is the index in the ticks of the probe's first tick.
                int timeStartIndex = in.readInt();
                IntArrayList[] arrays = ProbeContextImpl.readIntArrays(in);
                // A probe with no telemetry values is left out.
                if (arrays.length == 0)
                {
                    continue;
                }
                List series = new ArrayList();
                List telemetries = getTelemetries((ProbeContextImpl) entry.getValue());
                for (int i = 0; i < telemetries.size(); i++)
                {
                    TelemetryDescriptor telemetry = (TelemetryDescriptor) telemetries.get(i);
                    if (telemetry.getType() != TelemetryDescriptor.TYPE_GROUP_START)
                    {
                        // The series is chosen by the telemetry's index, not by its place in the
                        // list.
                        series.add(new SampleSeries(arrays[telemetry.getIndex()].toArray()));
                    }
                }
                entries.add(new ProbeTelemetriesData.ProbeEntry((String) entry.getKey(), timeStartIndex,
                    (SampleSeries[]) series.toArray(new SampleSeries[0])));
            }
            return new ProbeTelemetriesData(new SampleSeries(times.toArray()), entries);
        }
    }

    /**
     * The VM's process id and the properties named in SETTINGS.
     */
    static Settings getSettings()
    {
        Properties properties = new Properties();
        // ProcessHandle needs Java 9 or later.
        properties.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
        for (int i = 0; i < SETTINGS.length; i++)
        {
            String value = System.getProperty(SETTINGS[i]);
            if (value != null)
            {
                properties.setProperty(SETTINGS[i], value);
            }
        }
        return new Settings(properties);
    }

    static com.zendeno.core.comm.commands.Configuration getConfiguration()
    {
        JavaAgentRecordParameters parameters = Configuration.getInstance().getRecordParameters();
        // Without configured parameters, the defaults are sent.
        return new com.zendeno.core.comm.commands.Configuration(parameters != null ? parameters : new JavaAgentRecordParameters());
    }
}
