/*
 * Records operating-system processes started from Java and the bytes that pass through their
 * pipes, as open/close events and Read/Write throughput events. When a start call exits, the
 * command array captured on entry becomes an open event keyed by the returned Process. Stream
 * getters link the underlying pipe stream to that Process, so that later native reads and writes
 * on file streams can find the open event. Per-thread state carries the payload and byte count
 * from the entry of each read or write to its exit. A process ends when waitFor returns or, on
 * Windows only, when a daemon thread sees its exit value.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.probe.events.LinkedDurationEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProcessProbe extends AbstractInterceptorProbe
{
    /**
     * TYPE_READ and TYPE_WRITE are positions in the custom type names {"Read", "Write"} and in the
     * colors set in getMetaData, so their values must stay 0 and 1 in that order.
     */
    private static final int TYPE_READ = 0;

    private static final int TYPE_WRITE = 1;

    /**
     * Class names use the JVM's internal slash form, as the interception table expects;
     * getUsedInputStream converts the stream class name to dotted form before comparing.
     */
    static final String PROCESS_IMPL_CLASS           = "java/lang/ProcessImpl";
    static final String UNIX_PROCESS_CLASS           = "java/lang/UNIXProcess";
    static final String PROCESS_INPUT_STREAM_CLASS   = "java/lang/ProcessInputStream";

    private static final String START_METHOD_NAME = "start";
    private static final String WAIT_FOR_METHOD_NAME = "waitFor";
    static final String GET_INPUT_STREAM_METHOD_NAME = "getInputStream";
    static final String GET_ERROR_STREAM_METHOD_NAME = "getErrorStream";
    static final String GET_OUTPUT_STREAM_METHOD_NAME = "getOutputStream";

    /**
     * A single-byte read returns the byte value rather than a count, so its exit handling must be
     * told apart by this signature.
     */
    private static final String SINGLE_READ_SIGNATURE = "()I";

    /**
     * Holds the argument array of a start call between its entry and its exit on the same thread;
     * an exception exit resets it to null.
     */
    private ThreadLocal<Object[]> currentStartArguments = new ThreadLocal<Object[]>()
    {
        @Override
        protected Object[] initialValue()
        {
            return null;
        }
    };

    /**
     * Each thread gets its own state, so reads and writes on different threads never mix payloads
     * or byte counts; it is filled on entry and emptied on every exit path.
     */
    private ThreadLocal<ThroughputState> currentState = new ThreadLocal<ThroughputState>()
    {
        @Override
        protected ThroughputState initialValue()
        {
            return new ThroughputState();
        }
    };

    public InterceptionMethod[] getInterceptionMethods()
    {
        // Both the ProcessImpl and the UNIXProcess variants are listed, along with two start
        // overloads (with and without a Redirect array); waitForProcessExit reaches the waitFor
        // branch on exit because its name starts with "waitFor".
        return new InterceptionMethod[] {
            new InterceptionMethod(PROCESS_IMPL_CLASS, GET_INPUT_STREAM_METHOD_NAME, "()Ljava/io/InputStream;"),
            new InterceptionMethod(PROCESS_IMPL_CLASS, GET_ERROR_STREAM_METHOD_NAME, "()Ljava/io/InputStream;"),
            new InterceptionMethod(PROCESS_IMPL_CLASS, GET_OUTPUT_STREAM_METHOD_NAME, "()Ljava/io/OutputStream;"),
            new InterceptionMethod(UNIX_PROCESS_CLASS, GET_INPUT_STREAM_METHOD_NAME, "()Ljava/io/InputStream;"),
            new InterceptionMethod(UNIX_PROCESS_CLASS, GET_ERROR_STREAM_METHOD_NAME, "()Ljava/io/InputStream;"),
            new InterceptionMethod(UNIX_PROCESS_CLASS, GET_OUTPUT_STREAM_METHOD_NAME, "()Ljava/io/OutputStream;"),
            new InterceptionMethod(UNIX_PROCESS_CLASS, "waitForProcessExit", "(I)I"),
            new InterceptionMethod(PROCESS_IMPL_CLASS, WAIT_FOR_METHOD_NAME, "()I"),
            new InterceptionMethod(UNIX_PROCESS_CLASS, WAIT_FOR_METHOD_NAME, "()I"),
            new InterceptionMethod(PROCESS_IMPL_CLASS, START_METHOD_NAME, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;Z)Ljava/lang/Process;"),
            new InterceptionMethod(PROCESS_IMPL_CLASS, START_METHOD_NAME, "([Ljava/lang/String;Ljava/util/Map;Ljava/lang/String;[Ljava/lang/ProcessBuilder$Redirect;Z)Ljava/lang/Process;"),
            new InterceptionMethod(PROCESS_INPUT_STREAM_CLASS, "read", "()I"),
            new InterceptionMethod(PROCESS_INPUT_STREAM_CLASS, "read", "([B)I"),
            new InterceptionMethod(PROCESS_INPUT_STREAM_CLASS, "read", "([BII)I"),
            // the pipes of the processes are file streams, whose reads and writes are natives
            new InterceptionMethod("java/io/FileInputStream", "read0", SINGLE_READ_SIGNATURE),
            new InterceptionMethod("java/io/FileInputStream", "readBytes", "([BII)I"),
            new InterceptionMethod("java/io/FileOutputStream", "write", "(IZ)V"),
            new InterceptionMethod("java/io/FileOutputStream", "writeBytes", "([BIIZ)V"),
        };
    }

    @Override
    public ProbeMetaData getMetaData()
    {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Processes")
            .events(true)
            .payload(true)
            .telemetry(true)
            .controlObjectView(true);
        // The open and close names label the events that start and waitFor, or the exit checker,
        // produce for each Process control object.
        metaData.openTypeName("Process created").closeTypeName("Process ended");
        metaData.customTypeNames(new String[] {"Read", "Write"});
        metaData.customColors(new int[] {COLOR_GREEN, COLOR_BLUE});
        metaData.eventType(EventType.THROUGHPUT);

        // The four columns are filled by position: the start exit passes {parameters, dir, env,
        // "N/A"}, and closeProcess later overwrites index 3, the Exit Code.
        metaData.addAdditionalControlObjectData("Parameters", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Directory", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Environment", DataType.STRING, true);
        metaData.addAdditionalControlObjectData("Exit Code", DataType.STRING, true);

        // Each one-element array holds the same value as TYPE_WRITE (1) or TYPE_READ (0), and that
        // same array is handed to the count, throughput and sum telemetries for that direction.
        final int[] bytesWritten = {1};
        final int[] bytesRead = {0};
        metaData.startTelemetryGroup("Live Processes");
        metaData.addOpenControlObjectTelemetry("Recorded Live Processes", "lp", false);
        metaData.startTelemetryGroup("Process Stream Operations");
        metaData.addCountTelemetry("Write Operations", bytesWritten, "wo", false);
        metaData.addCountTelemetry("Read Operations", bytesRead, "ro", false);
        metaData.startTelemetryGroup("Process Stream Throughput");
        metaData.addThroughputTelemetry("Write Throughput", bytesWritten, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", bytesRead, "rt", false);
        metaData.addSumGroup("read", bytesRead);
        metaData.addSumGroup("write", bytesWritten);

        return metaData;
    }

    /**
     * Dispatches on the intercepted method name. For pipe I/O it looks up the open event
     * descriptor reachable from the stream instance. When there is none, as with file streams not
     * linked to a process, the payload is cleared so that the matching exit records nothing.
     */
    public void interceptionEnter(InterceptorContext baseContext, Object clazz, Class declaringClass, String className, String methodName, String methodSignature, Object[] args)
    {
        if (!baseContext.isRecording()) return;
        ProbeContextImpl probeContext = (ProbeContextImpl)baseContext;

        // FileOutputStream.write(int, boolean) writes exactly one byte, so its throughput is fixed
        // at 1.
        if (methodName.equals("write"))
        {
            ThroughputState currentState = this.currentState.get();
            Descriptor descriptor = probeContext.getOpenEventDescriptor(clazz, TYPE_WRITE, false);
            if (descriptor != null)
            {
                currentState.currentPayload = new ProcessPayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(currentState.currentPayload, true);
                currentState.currentThroughput = 1;
            }
            else
            {
                currentState.currentPayload = null;
            }
        }
        else if (methodName.equals("writeBytes"))
        {
            ThroughputState currentState = this.currentState.get();
            Descriptor descriptor = probeContext.getOpenEventDescriptor(clazz, TYPE_WRITE, false);
            if (descriptor != null)
            {
                currentState.currentPayload = new ProcessPayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(currentState.currentPayload, true);
                // writeBytes(byte[] b, int off, int len, boolean append): the byte count is len
                currentState.currentThroughput = ((Integer)args[2]).intValue();
            }
            else
            {
                currentState.currentPayload = null;
            }
        }
        else if (methodName.startsWith("read"))
        {
            ThroughputState currentState = this.currentState.get();
            Descriptor descriptor = probeContext.getOpenEventDescriptor(clazz, TYPE_READ, false);
            if (descriptor != null)
            {
                currentState.currentPayload = new ProcessPayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(currentState.currentPayload, true);
                currentState.currentThroughput = 0;
            }
            else
            {
                currentState.currentPayload = null;
            }
        }
        else if (methodName.equals("start"))
        {
            // Only records the currently used arguments.
            currentStartArguments.set(args);
        }
    }

    /**
     * Branch order matters. The read and write prefixes come first, and the "waitFor" prefix also
     * catches waitForProcessExit. getOutputStream is tested before the generic "get" prefix, so
     * only getInputStream and getErrorStream reach the input-stream branch.
     */
    public void interceptionExit(InterceptorContext baseContext, Object clazz, Class declaringClass, String className, String methodName, String methodSignature, Object retVal)
    {
        if (!baseContext.isRecording()) return;
        ProbeContextImpl probeContext = (ProbeContextImpl)baseContext;
        boolean isWrite = methodName.startsWith("write");
        if (isWrite || methodName.startsWith("read"))
        {
            ThroughputState currentState = this.currentState.get();
            BasePayloadInfo payloadInfo = currentState.currentPayload;
            int currentThroughput = currentState.currentThroughput;
            // The state is emptied before it is used, so the next intercepted call on this thread
            // starts empty even if adding the event throws.
            currentState.currentPayload = null;
            currentState.currentThroughput = 0;
            if (payloadInfo != null)
            {
                // The payload's time is computed only now, at exit, so it spans the whole native
                // call.
                probeContext.addPayloadInfo(payloadInfo.calculateTime());
                if (isWrite)
                {
                    BaseProbeEvent bytesEvent = (BaseProbeEvent)probeContext.createCustomEvent(payloadInfo, TYPE_WRITE, clazz);
                    bytesEvent.throughput(currentThroughput);
                    probeContext.addEvent(bytesEvent);
                }
                else
                {
                    // A single-byte read returns 0..255, or -1 at end of stream. A return of 65
                    // therefore counts as 1 byte, and -1 counts as 0.
                    if (methodSignature.equals(SINGLE_READ_SIGNATURE))
                    {
                        BaseProbeEvent intEvent = (BaseProbeEvent)probeContext.createCustomEvent(payloadInfo, TYPE_READ, clazz);
                        intEvent.throughput(((Number)retVal).intValue() < 0 ? 0 : 1);
                        probeContext.addEvent(intEvent);
                    }
                    else
                    {
                        BaseProbeEvent bytesEvent = (BaseProbeEvent)probeContext.createCustomEvent(payloadInfo, TYPE_READ, clazz);
                        int bytesRead = ((Number)retVal).intValue();
                        // A bulk read returns the number of bytes read, or -1 at end of stream.
                        // For example, 512 gives throughput 512 and -1 gives 0.
                        bytesEvent.throughput(bytesRead < 0 ? 0 : bytesRead);
                        probeContext.addEvent(bytesEvent);
                    }
                }
            }
        }
        else if (methodName.equals("start"))
        {
            Object[] args = currentStartArguments.get();
            // args is null when no start entry was seen on this thread, and an empty command array
            // is skipped. Element 0 of the command array names the command, args[1] is the
            // environment map and args[2] the working directory.
            if (args != null && ((String[])args[0]).length > 0)
            {
                String commandName = ((String[])args[0])[0];
                // getParameters puts a space before every element, so trim removes the leading
                // one.
                String parameters = getParameters(((String[])args[0])).trim();
                String env = getEnvironment((Map)args[1]);
                String dir = (String)args[2];
                // The returned Process is the control object key that later stream associations,
                // waitFor and the exit checker use to find this open event.
                probeContext.addEvent(probeContext.createOpenEvent(commandName, retVal, -1, new Object[] {parameters, dir, env, "N/A"}));
                // Polling is needed on platforms where waitFor might never be called;
                // registerProcess returns at once unless running on Windows.
                ProcessExitChecker.registerProcess((Process)retVal, probeContext);
            }
        }
        else if (methodName.startsWith(WAIT_FOR_METHOD_NAME))
        {
            // waitFor returns the exit code, which becomes the Exit Code column. Unregistering
            // afterwards keeps the poller from closing the same process a second time.
            closeProcess(clazz, ((Integer)retVal).intValue(), probeContext, false);
            ProcessExitChecker.unregisterProcess(clazz);
        }
        else if (methodName.equals(GET_OUTPUT_STREAM_METHOD_NAME))
        {
            // The buffered wrapper is unwrapped so that the FileOutputStream receiving the native
            // write calls is the object linked to the process.
            probeContext.associateDelegateControlObject(getFileOutputStream((OutputStream)retVal), clazz);
        }
        else if (methodName.startsWith("get"))
        {
            // Input and error streams are linked the same way, through their unwrapped inner
            // stream or the process input stream itself.
            probeContext.associateDelegateControlObject(getUsedInputStream((InputStream)retVal), clazz);
        }
    }

    /**
     * Builds the close event for a Process. It is added only when control object info is present,
     * which ties it to a recorded open event. Calls from the exit checker run on the poller
     * thread, so their call tree and thread ids are set to 0 rather than tied to that thread.
     */
    private static void closeProcess(Object clazz, int exitValue, ProbeContextImpl probeContext, boolean fromExitChecker)
    {
        LinkedDurationEvent closeEvent = (LinkedDurationEvent)probeContext.createCloseEvent(clazz);
        if (closeEvent.getControlObjectInfo() != null)
        {
            if (fromExitChecker)
            {
                closeEvent.setCallTreeId(0);
                closeEvent.setThreadId(0L);
            }
            // Index 3 is the "Exit Code" column declared in getMetaData.
            closeEvent.getControlObjectInfo().setAdditionalData(3, String.valueOf(exitValue));
            probeContext.addEvent(closeEvent);
        }
    }

    /**
     * A failed call must not leave payload or start arguments behind for the next exit on this
     * thread to record.
     */
    public void interceptionExceptionExit(InterceptorContext probeContext, Object clazz, Class declaringClass, String className, String methodName, String methodSignature, Throwable exception)
    {
        if (!probeContext.isRecording()) return;
        if (methodName.equals("start"))
        {
            currentStartArguments.set(null);
        }
        else
        {
            ThroughputState currentState = this.currentState.get();
            currentState.currentPayload = null;
            currentState.currentThroughput = 0;
        }
    }

    /**
     * Gets the stream wrapped by a {@link java.io.BufferedOutputStream}, the stream itself if it is a
     * FileOutputStream, or <code>null</code> if it is another type of output stream.
     *
     * @param out an OutputStream or null
     * @return a file output stream or <code>null</code>
     */
    static FileOutputStream getFileOutputStream(final OutputStream out)
    {
        try
        {
            if (out instanceof BufferedOutputStream)
            {
                try
                {
                    // We do not try to specifically get the field from BufferedOutputStream, since a subclass
                    // could hide the field.
                    Class baseClass = out.getClass().getSuperclass();
                    // The walk stops at FilterOutputStream, which BufferedOutputStream extends, so
                    // it always ends. When the wrapped stream is not a FileOutputStream, the cast
                    // throws and the catch yields null.
                    while (!baseClass.equals(FilterOutputStream.class))
                    {
                        baseClass = baseClass.getSuperclass();
                    }
                    // Any reflection failure, including a refused setAccessible, ends in the inner
                    // catch, and null is returned.
                    Field outField = baseClass.getDeclaredField("out");
                    outField.setAccessible(true);
                    return (FileOutputStream)outField.get(out);
                }
                catch (Throwable t)
                {
                    // field not found, do nothing
                }
            }
            else if (out instanceof FileOutputStream)
            {
                return (FileOutputStream)out;
            }
        }
        catch (Throwable e)
        {
            // return null
        }
        return null;
    }

    /**
     * Gets the InputStream from a {@link java.io.BufferedInputStream} or <code>null</code>,
     * if it is another type of input stream.
     *
     * @param in an InputStream or null
     * @return an InputStream from the process
     */
    static InputStream getUsedInputStream(final InputStream in)
    {
        try
        {
            if (in instanceof BufferedInputStream)
            {
                try
                {
                    // We do not try to specifically get the field from BufferedInputStream, since a subclass
                    // could hide the field.
                    Class baseClass = in.getClass().getSuperclass();
                    // The inner "in" field is read from FilterInputStream itself. Unlike
                    // getFileOutputStream, the wrapped stream is returned whatever its type.
                    while (!baseClass.equals(FilterInputStream.class))
                    {
                        baseClass = baseClass.getSuperclass();
                    }
                    Field outField = baseClass.getDeclaredField("in");
                    outField.setAccessible(true);
                    return (InputStream)outField.get(in);
                }
                catch (Throwable t)
                {
                    // field not found, do nothing
                }
            }
            else if (in instanceof FileInputStream)
            {
                return in;
            }
            else if (in != null && PROCESS_INPUT_STREAM_CLASS.replace('/', '.').equals(in.getClass().getName()))
            {
                return in;
            }
        }
        catch (Throwable e)
        {
            // fail silently
        }
        return null;
    }

    /**
     * Joins the command array from index 1, skipping the command name, with a space before each
     * element. Arguments that contain a space or tab and do not start with a double quote are
     * wrapped in quotes. For example, ["cmd", "a b", "x"] gives " \"a b\" x". Any exception
     * returns null.
     */
    private static String getParameters(final String[] commandarray)
    {
        try
        {
            final StringBuilder parameterBuffer = new StringBuilder(80);
            for (int i = 1; i < commandarray.length; i++)
            {
                if (i > 0)
                {
                    parameterBuffer.append(' ');
                }
                String currentcommand = commandarray[i];
                // Characters 32 and 9 are space and tab. An empty argument is appended as it is,
                // so charAt(0) is never reached for it.
                if (currentcommand.indexOf(32) < 0 && currentcommand.indexOf(9) < 0)
                {
                    parameterBuffer.append(currentcommand);
                }
                else if (currentcommand.charAt(0) != 34)
                {
                    parameterBuffer.append('"');
                    parameterBuffer.append(currentcommand);
                    // A trailing backslash is doubled so that it does not escape the closing
                    // quote: C:\my dir\ becomes "C:\my dir\\".
                    if (currentcommand.endsWith("\\"))
                    {
                        parameterBuffer.append("\\");
                    }
                    parameterBuffer.append('"');
                }
                else
                {
                    // already quoted, or a quote that starts it without ending it
                    parameterBuffer.append(currentcommand);
                }

            }
            return parameterBuffer.toString();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Formats each entry as key=value followed by a newline, in the map's iteration order. A null
     * map gives an empty string, and any exception gives null.
     */
    private static String getEnvironment(final Map map)
    {
        try
        {
            if (map == null)
            {
                return "";
            }
            final StringBuffer envBuf = new StringBuffer();
            final Set entrySet = map.entrySet();
            final Iterator iterator = entrySet.iterator();
            while (iterator.hasNext())
            {
                final Map.Entry entry = (Map.Entry)iterator.next();
                envBuf.append(entry.getKey());
                envBuf.append('=');
                envBuf.append(entry.getValue());
                envBuf.append('\n');
            }
            return envBuf.toString();
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Wraps an open event descriptor so that each process read or write is recorded as payload
     * with a fixed type code.
     */
    private static class ProcessPayloadInfo extends BasePayloadInfo
    {
        private ProcessPayloadInfo(Descriptor descriptor)
        {
            super(descriptor);
        }

        @Override
        public int getType()
        {
            return -12;
        }
    }

    /**
     * This thread polls registered processes and records their exit once they have terminated.
     * Processes are only registered on Windows.
     */
    private static class ProcessExitChecker extends Thread
    {
        /**
         * Created and started lazily, under the class lock, by the first registerProcess call. The
         * context from that first call is used for every process polled afterwards.
         */
        private static ProcessExitChecker instance;
        /**
         * Holds Process objects. run, registerProcess and unregisterProcess all touch it only
         * while holding the ProcessExitChecker class lock.
         */
        private Set processes = new HashSet();
        private ProbeContextImpl context;

        private ProcessExitChecker(ProbeContextImpl context)
        {
            super("_zendeno_process_exit_checker");
            this.context = context;
            // As a daemon, the thread does not keep the JVM alive, and its endless loop has no
            // other way to stop.
            setDaemon(true);
        }

        @Override
        public void run()
        {
            // Once a second, every registered process is polled. An interrupt is printed and the
            // loop goes on.
            while (true)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                synchronized (ProcessExitChecker.class)
                {
                    if (context.isRecording())
                    {
                        for (Iterator iterator = processes.iterator(); iterator.hasNext();)
                        {
                            Process process = (Process)iterator.next();
                            try
                            {
                                // exitValue throws IllegalThreadStateException while the process
                                // is still running, so reaching the next line means the process
                                // has ended and its close event can be recorded.
                                int i = process.exitValue();
                                closeProcess(process, i, context, true);
                                iterator.remove();
                            }
                            catch (Throwable e)
                            {
                                // swallow exception, process has not terminated
                            }
                        }
                    }
                    else
                    {
                        // While recording is off, all tracked processes are dropped, so processes
                        // started before that will not get a close event from this thread.
                        processes.clear();
                    }
                }
            }
        }

        /**
         * The argument is the Process from a waitFor exit; removal relies on the set's equality
         * lookup.
         */
        private static void unregisterProcess(Object clazz)
        {
            if (instance != null)
            {
                synchronized (ProcessExitChecker.class)
                {
                    instance.processes.remove(clazz);
                }
            }
        }

        /**
         * On platforms other than Windows this does nothing, so there a process is closed only
         * when waitFor or waitForProcessExit returns.
         */
        private static void registerProcess(Process proc, ProbeContextImpl probeContext)
        {
            if (!AgentEnvironment.isWindows()) return;
            synchronized (ProcessExitChecker.class)
            {
                if (instance == null)
                {
                    instance = new ProcessExitChecker(probeContext);
                    instance.start();
                }
                instance.processes.add(proc);
            }
        }
    }
}
