/*
 * Built-in probe that records file opens, closes, reads and writes on RandomAccessFile,
 * FileInputStream, FileOutputStream and FileChannelImpl, plus child-process streams.
 * interceptionEnter records open and close events directly. For reads and writes, it stores a
 * payload and byte count in a per-thread ThroughputState. interceptionExit takes and clears that
 * state, then adds the payload and a throughput event sized from the stored count or the return
 * value. interceptionExceptionExit clears the state and turns a failed open into a close event
 * carrying the exception text. getMetaData declares the names, colors and telemetries the type ids
 * refer to.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.EventType;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileProbe extends AbstractInterceptorProbe
{
    // ---------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------

    private static final String FILE_CHANNEL_IMPL_CLASS_NAME = "sun/nio/ch/FileChannelImpl"; //$NON-NLS-1$
    private static final String FILE_OUTPUT_STREAM_CLASS_NAME = "java/io/FileOutputStream"; //$NON-NLS-1$
    private static final String FILE_INPUT_STREAM_CLASS_NAME = "java/io/FileInputStream"; //$NON-NLS-1$
    private static final String RANDOM_ACCESS_FILE_CLASS_NAME = "java/io/RandomAccessFile"; //$NON-NLS-1$

    private static final String TRANSFER_FROM_METHOD_NAME = "transferFrom"; //$NON-NLS-1$
    private static final String TRANSFER_TO_METHOD_NAME = "transferTo"; //$NON-NLS-1$
    private static final String GET_CHANNEL_METHOD_NAME = "getChannel"; //$NON-NLS-1$
    public static final String WRITE_METHOD_NAME = "write"; //$NON-NLS-1$
    public static final String READ_METHOD_NAME = "read"; //$NON-NLS-1$
    public static final String WRITE_BYTES_METHOD_NAME = "writeBytes"; //$NON-NLS-1$
    public static final String READ_BYTES_METHOD_NAME = "readBytes"; //$NON-NLS-1$
    public static final String READ0_METHOD_NAME = "read0"; //$NON-NLS-1$
    private static final String OPEN_METHOD_NAME = "open"; //$NON-NLS-1$
    private static final String CLOSE_METHOD_NAME = "close"; //$NON-NLS-1$

    /**
     * Open type ids passed to createOpenEvent, matching by index the names in customOpenTypeNames:
     * 0 RandomAccessFile, 1 FileInputStream, 2 FileOutputStream.
     */
    public static final int OPEN_TYPE_RANDOM_ACCESS = 0;
    public static final int OPEN_TYPE_FILE_INPUT_STREAM = 1;
    public static final int OPEN_TYPE_FILE_OUTPUT_STREAM = 2;

    /**
     * Event type ids, matching by index customTypeNames and customColors: 0 Read, 1 Write, 2
     * Channel read, 3 Channel write.
     */
    public static final int TYPE_READ = 0;
    public static final int TYPE_WRITE = 1;
    public static final int TYPE_CHANNEL_READ = 2;
    public static final int TYPE_CHANNEL_WRITE = 3;

    // ---------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------

    private ThreadLocal currentState = new ThreadLocal()
    {
        // Gives each thread its own ThroughputState on first use, so entry and exit of a call on
        // that thread share one slot without locking; every exit and exception exit resets it.
        protected Object initialValue()
        {
            return new ThroughputState();
        }
    };

    // ---------------------------------------------------------------------------------------
    // Setup methods
    // ---------------------------------------------------------------------------------------

    public InterceptionMethod[] getInterceptionMethods()
    {
        // The name-based dispatch in the callbacks only tells these methods apart by name and
        // prefix, for example startsWith(READ) matches both read0 and readBytes.
        return new InterceptionMethod[]
        {
                new InterceptionMethod(RANDOM_ACCESS_FILE_CLASS_NAME, GET_CHANNEL_METHOD_NAME, "()Ljava/nio/channels/FileChannel;"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, TRANSFER_FROM_METHOD_NAME, "(Ljava/nio/channels/ReadableByteChannel;JJ)J"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, TRANSFER_TO_METHOD_NAME, "(JJLjava/nio/channels/WritableByteChannel;)J"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, WRITE_METHOD_NAME, "(Ljava/nio/ByteBuffer;)I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, WRITE_METHOD_NAME, "(Ljava/nio/ByteBuffer;J)I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, WRITE_METHOD_NAME, "([Ljava/nio/ByteBuffer;II)J"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, READ_METHOD_NAME, "(Ljava/nio/ByteBuffer;)I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, READ_METHOD_NAME, "(Ljava/nio/ByteBuffer;J)I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_CHANNEL_IMPL_CLASS_NAME, READ_METHOD_NAME, "([Ljava/nio/ByteBuffer;II)J"), //$NON-NLS-1$
                new InterceptionMethod(RANDOM_ACCESS_FILE_CLASS_NAME, OPEN_METHOD_NAME, "(Ljava/lang/String;I)V"), //$NON-NLS-1$
                new InterceptionMethod(RANDOM_ACCESS_FILE_CLASS_NAME, CLOSE_METHOD_NAME, "()V"), //$NON-NLS-1$
                // process streams are tracked so that they can be marked as unused control objects
                new InterceptionMethod("java/lang/ProcessImpl", "getInputStream", "()Ljava/io/InputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("java/lang/ProcessImpl", "getErrorStream", "()Ljava/io/InputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("java/lang/ProcessImpl", "getOutputStream", "()Ljava/io/OutputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("java/lang/UNIXProcess", "getInputStream", "()Ljava/io/InputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("java/lang/UNIXProcess", "getErrorStream", "()Ljava/io/InputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new InterceptionMethod("java/lang/UNIXProcess", "getOutputStream", "()Ljava/io/OutputStream;"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // the file streams: their reads and writes are natives (read0 is the single-byte read from JDK 9 on)
                new InterceptionMethod(FILE_INPUT_STREAM_CLASS_NAME, OPEN_METHOD_NAME, "(Ljava/lang/String;)V"), //$NON-NLS-1$
                new InterceptionMethod(FILE_INPUT_STREAM_CLASS_NAME, READ0_METHOD_NAME, "()I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_INPUT_STREAM_CLASS_NAME, READ_BYTES_METHOD_NAME, "([BII)I"), //$NON-NLS-1$
                new InterceptionMethod(FILE_INPUT_STREAM_CLASS_NAME, CLOSE_METHOD_NAME, "()V"), //$NON-NLS-1$
                new InterceptionMethod(FILE_OUTPUT_STREAM_CLASS_NAME, OPEN_METHOD_NAME, "(Ljava/lang/String;Z)V"), //$NON-NLS-1$
                new InterceptionMethod(FILE_OUTPUT_STREAM_CLASS_NAME, WRITE_METHOD_NAME, "(IZ)V"), //$NON-NLS-1$
                new InterceptionMethod(FILE_OUTPUT_STREAM_CLASS_NAME, WRITE_BYTES_METHOD_NAME, "([BIIZ)V"), //$NON-NLS-1$
                new InterceptionMethod(FILE_OUTPUT_STREAM_CLASS_NAME, CLOSE_METHOD_NAME, "()V") //$NON-NLS-1$

        };
    }

    public ProbeMetaData getMetaData()
    {
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("Files") //$NON-NLS-1$
            .payload(true).events(true).telemetry(true).controlObjectView(true);

        metaData.openTypeName("File opened") //$NON-NLS-1$
                .closeTypeName("File closed"); //$NON-NLS-1$
        metaData.customTypeNames(new String[] {"Read", "Write", "Channel read", "Channel write"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        metaData.customColors(new int[] {COLOR_GREEN, COLOR_BLUE, COLOR_GREEN_VARIANT, COLOR_BLUE_VARIANT});
        metaData.customOpenTypeNames(new String[] {"RandomAccessFile", "FileInputStream", "FileOutputStream"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        metaData.eventType(EventType.THROUGHPUT);
        // One extra value per control object; enterStandardMethod supplies it as file.getParent()
        // in the open event's data array.
        metaData.addAdditionalControlObjectData("Parent Directory", DataType.STRING, true); //$NON-NLS-1$
        // Write telemetries and the write sum group combine stream writes (1) and channel writes
        // (3); read ones combine stream reads (0) and channel reads (2).
        int[] writeTypeIDs = new int[] { TYPE_WRITE, TYPE_CHANNEL_WRITE };
        int[] readTypeIDs = new int[] { TYPE_READ, TYPE_CHANNEL_READ };
        metaData.startTelemetryGroup("Invocation Count"); //$NON-NLS-1$
        metaData.addCountTelemetry("Write Operations", writeTypeIDs, "wo", false); //$NON-NLS-1$ //$NON-NLS-2$
        metaData.addCountTelemetry("Read Operations", readTypeIDs, "ro", false); //$NON-NLS-1$ //$NON-NLS-2$
        metaData.startTelemetryGroup("Throughput"); //$NON-NLS-1$
        metaData.addThroughputTelemetry("Write Throughput", writeTypeIDs, "wt", false); //$NON-NLS-1$ //$NON-NLS-2$
        metaData.addThroughputTelemetry("Read Throughput", readTypeIDs, "rt", false); //$NON-NLS-1$ //$NON-NLS-2$
        metaData.startTelemetryGroup("Open Files"); //$NON-NLS-1$
        metaData.addOpenControlObjectTelemetry("Recorded Open File Objects", "of", false); //$NON-NLS-1$ //$NON-NLS-2$
        metaData.addSumGroup("read", readTypeIDs); //$NON-NLS-1$
        metaData.addSumGroup("write", writeTypeIDs); //$NON-NLS-1$
        return metaData;
    }

    // ---------------------------------------------------------------------------------------
    // Interception
    // ---------------------------------------------------------------------------------------

    public void interceptionEnter(InterceptorContext context, Object instance,
                                  Class caller, String className, String methodName, String methodDescription,
                                  Object[] args)
    {
        // never record our own threads
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) //$NON-NLS-1$
        {
            return;
        }
        // getChannel is handled on exit
        if (methodName.equals(GET_CHANNEL_METHOD_NAME))
        {
            return;
        }
        ProbeContextImpl probeContext = (ProbeContextImpl) context;
        // Close is handled before class dispatch and stores no payload, so the matching exit finds
        // an empty state and records nothing.
        if (methodName.startsWith(CLOSE_METHOD_NAME))
        {
            ProbeEvent event = probeContext.createCloseEvent(instance);
            // objects that were never tracked as open have no control object id
            if (event.getControlObjectId() != 0)
            {
                probeContext.addEvent(event);
            }
            return;
        }

        // Stream and RandomAccessFile calls go through enterStandardMethod with the open type of
        // their class; ProcessImpl and UNIXProcess getters match no branch and are handled only on
        // exit.
        if (className.equals(RANDOM_ACCESS_FILE_CLASS_NAME))
        {
            enterStandardMethod(instance, OPEN_TYPE_RANDOM_ACCESS, methodName, args, probeContext);
        } 
        else if (className.equals(FILE_OUTPUT_STREAM_CLASS_NAME))
        {
            enterStandardMethod(instance, OPEN_TYPE_FILE_OUTPUT_STREAM, methodName, args, probeContext);
        } 
        else if (className.equals(FILE_INPUT_STREAM_CLASS_NAME))
        {
            enterStandardMethod(instance, OPEN_TYPE_FILE_INPUT_STREAM, methodName, args, probeContext);
        } 
        else if (className.equals(FILE_CHANNEL_IMPL_CLASS_NAME))
        {
            // the instance here will be an AbstractInterruptibleChannel
            Descriptor descriptor = probeContext.getOpenEventDescriptor(instance, getChannelMethodType(methodName), true);
            if (descriptor != null)
            {
                ThroughputState state = (ThroughputState) currentState.get();
                state.currentPayload = new FilePayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.currentPayload, true);
                state.currentThroughput = 0;
            }
        }
    }

    /**
     * Handles every listed RandomAccessFile and file stream method other than close; the open
     * check and the read/write chain are separate ifs, but no listed name satisfies both.
     */
    private void enterStandardMethod(Object instance, int openType, String methodName, Object[] args,
        ProbeContextImpl probeContext)
    {
        if (methodName.startsWith(OPEN_METHOD_NAME))
        {
            // args[0] is the path string in all three open signatures; the event gets the file
            // name, the instance being opened, the open type and the parent directory as its extra
            // data.
            File file = new File((String)args[0]);
            probeContext.addEvent(probeContext.createOpenEvent(file.getName(), instance, openType, new Object[] { file.getParent() }));
        }
        if (openType != OPEN_TYPE_FILE_INPUT_STREAM && methodName.equals(FileProbe.WRITE_METHOD_NAME))
        {
            Descriptor descriptor = probeContext.getOpenEventDescriptor(instance, TYPE_WRITE, true);
            if (descriptor != null)
            {
                ThroughputState state = (ThroughputState) currentState.get();
                state.currentPayload = new FilePayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.currentPayload, true);
                // The stored count is TYPE_WRITE, which is 1, and interceptionExit uses it as the
                // throughput of this single-value write(int, boolean).
                state.currentThroughput = TYPE_WRITE;
            }
        } 
        else if (openType != OPEN_TYPE_FILE_INPUT_STREAM && methodName.equals(FileProbe.WRITE_BYTES_METHOD_NAME))
        {
            Descriptor descriptor = probeContext.getOpenEventDescriptor(instance, TYPE_WRITE, true);
            if (descriptor != null)
            {
                ThroughputState state = (ThroughputState)currentState.get();
                state.currentPayload = new FilePayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.currentPayload, true);
                // writeBytes(byte[] b, int off, int len, boolean append): the byte count is len
                state.currentThroughput = ((Integer)args[2]).intValue();
            }
        } 
        else if (methodName.startsWith(FileProbe.READ_METHOD_NAME))
        {
            // Matches read0 and readBytes. The descriptor lookup passes OPEN_TYPE_RANDOM_ACCESS,
            // whose value equals TYPE_READ (0). The stored count goes unused, because exit sizes
            // reads from the return value.
            Descriptor descriptor = probeContext.getOpenEventDescriptor(instance, 
                OPEN_TYPE_RANDOM_ACCESS, true);
            if (descriptor != null)
            {
                ThroughputState state = (ThroughputState) currentState.get();
                state.currentPayload = new FilePayloadInfo(descriptor);
                AnnotationHandler.fillAnnotationInfo(state.currentPayload, true);
                state.currentThroughput = TYPE_READ;
            }
        }
    }

    public void interceptionExit(InterceptorContext context, Object instance, Class caller, String className,
            String methodName, String methodDescription, Object returnValue)
    {
        // Skips on the same conditions as interceptionEnter, so calls filtered on entry also
        // record nothing on exit.
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) //$NON-NLS-1$
        {
            return;
        }
        // open events are recorded in interceptionEnter
        if (methodName.startsWith(OPEN_METHOD_NAME))
        {
            return;
        }
        ProbeContextImpl probeContext = (ProbeContextImpl) context;
        // getChannel must be tested before the generic get prefix below, or the channel would be
        // cast as a process input stream.
        if (methodName.equals(GET_CHANNEL_METHOD_NAME))
        {
            if (returnValue instanceof FileChannel)
            {
                // Hands the returned channel and the RandomAccessFile that produced it to
                // associateDelegateControlObject; other return values are ignored.
                probeContext.associateDelegateControlObject(returnValue, instance);
            }
            return;
        }
        // Must precede the get prefix test, which would otherwise cast an OutputStream to
        // InputStream and throw ClassCastException.
        if (methodName.equals("getOutputStream")) //$NON-NLS-1$
        {
            // always track process output streams as unused
            probeContext.addUnusedControlObject(ProcessProbe.getFileOutputStream((OutputStream) returnValue));
            return;
        } 
        else if (methodName.startsWith("get")) //$NON-NLS-1$
        {
            // only track the used input stream as unused
            InputStream in = ProcessProbe.getUsedInputStream((InputStream) returnValue);
            if (in instanceof FileInputStream)
            {
                probeContext.addUnusedControlObject(in);
            }
            return;
        }

        // The slot is read and reset before any event is built, so a later call on this thread
        // never sees this call's payload even if the code below throws.
        ThroughputState state = (ThroughputState) currentState.get();
        BasePayloadInfo payloadInfo = state.currentPayload;
        int throughput = state.currentThroughput;
        state.currentPayload = null;
        state.currentThroughput = 0;

        // A null payload means entry stored nothing, as for close, untracked objects or calls
        // without a known descriptor.
        if (payloadInfo != null)
        {
            probeContext.addPayloadInfo(payloadInfo.calculateTime());
            // Channel calls are tested first because FileChannelImpl's write and read names would
            // also match the stream branches. Their count is the returned int or long, taken via
            // intValue. Negative values such as -1 at end of stream are recorded as 0.
            if (className.equals(FILE_CHANNEL_IMPL_CLASS_NAME))
            {
                BaseProbeEvent event = (BaseProbeEvent) probeContext
                        .createCustomEvent(payloadInfo, getChannelMethodType(methodName), instance);
                int n = ((Number) returnValue).intValue();
                event.throughput(n < 0 ? 0 : n);
                probeContext.addEvent(event);
            } 
            else if (methodName.startsWith(FileProbe.WRITE_METHOD_NAME))
            {
                BaseProbeEvent event = (BaseProbeEvent) probeContext.createCustomEvent(payloadInfo, TYPE_WRITE, instance);
                event.throughput(throughput);
                probeContext.addEvent(event);
            } 
            else if (methodName.equals(FileProbe.READ_METHOD_NAME) || methodName.equals(FileProbe.READ0_METHOD_NAME))
            {
                BaseProbeEvent event = (BaseProbeEvent) probeContext.createCustomEvent(payloadInfo, TYPE_READ, instance);
                int n = ((Number) returnValue).intValue();
                event.throughput(n < 0 ? 0 : 1);
                probeContext.addEvent(event);
            } 
            else if (methodName.equals(FileProbe.READ_BYTES_METHOD_NAME))
            {
                BaseProbeEvent event = (BaseProbeEvent) probeContext.createCustomEvent(payloadInfo, TYPE_READ, instance);
                int n = ((Number) returnValue).intValue();
                event.throughput(n < 0 ? 0 : n);
                probeContext.addEvent(event);
            }
        }
    }

    private static int getChannelMethodType(String methodName)
    {
        int type;
        // transferFrom moves data into this file, so it counts as a write. transferTo, like
        // read, takes data out of the file and counts as a read.
        if (methodName.startsWith(FileProbe.WRITE_METHOD_NAME) || methodName.startsWith(TRANSFER_FROM_METHOD_NAME))
        {
            type = TYPE_CHANNEL_WRITE;
        } 
        else
        {
            type = TYPE_CHANNEL_READ;
        }
        return type;
    }

    public void interceptionExceptionExit(InterceptorContext context,
            Object instance, Class caller, String className, String methodName,
            String methodDescription, Throwable throwable)
    {
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) //$NON-NLS-1$
        {
            return;
        }
        // Clearing here keeps a payload stored by a call that threw from being reported by the
        // next exit on this thread.
        ThroughputState state = (ThroughputState) currentState.get();
        state.currentPayload = null;
        state.currentThroughput = 0;
        // A failed open already added an open event on entry, so a close event carrying the
        // exception text ends it; the text falls back to Exception if toString itself throws.
        if (methodName.startsWith(OPEN_METHOD_NAME))
        {
            String s = "Exception"; //$NON-NLS-1$
            try
            {
                s = throwable.toString();
            } 
            catch (Throwable ignored)
            {
            }
            context.addEvent(context.createCloseEvent(s, instance));
        }
    }

    /**
     * Payload class for this probe; every instance reports the fixed type -10 from getType.
     */
    static private class FilePayloadInfo extends BasePayloadInfo
    {
        private FilePayloadInfo(Descriptor descriptor)
        {
            super(descriptor);
        }

        public int getType()
        {
            return -10;
        }
    }

}
