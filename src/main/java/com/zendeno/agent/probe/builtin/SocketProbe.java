/*
 * Records socket activity: open events when a socket or socket channel connects or is accepted,
 * close events when one closes, and a timed read or write event with a byte count for each
 * intercepted I/O call. getInterceptionMethods declares the targets as class, method and
 * descriptor triples, and each target gets interceptionEnter before it runs and interceptionExit
 * or interceptionExceptionExit after. For reads and writes, enter builds a payload tied to the
 * socket's descriptor and parks it with a byte count in a per-thread ThroughputState. Exit takes
 * that payload out, clears the slot and turns the payload into an event. Connect, accept, close
 * and stream-lookup calls park nothing.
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
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class SocketProbe extends AbstractInterceptorProbe {

    /**
     * Class names use the JVM's internal slash form, matching the InterceptionMethod entries built
     * below.
     */
    public static final String SOCKET_CLASS_NAME = "java/net/Socket";
    public static final String SERVER_SOCKET_CLASS_NAME = "java/net/ServerSocket";
    public static final String SOCKET_INPUT_STREAM_CLASS_NAME = "java/net/SocketInputStream";
    public static final String SOCKET_OUTPUT_STREAM_CLASS_NAME = "java/net/SocketOutputStream";
    public static final String SERVER_SOCKET_CHANNEL_IMPL_CLASS_NAME = "sun/nio/ch/ServerSocketChannelImpl";
    public static final String SOCKET_CHANNEL_IMPL_CLASS_NAME = "sun/nio/ch/SocketChannelImpl";

    private static final String GET_INPUT_STREAM_METHOD_NAME = "getInputStream";
    private static final String GET_OUTPUT_STREAM_METHOD_NAME = "getOutputStream";
    private static final String CONNECT_METHOD_NAME = "connect";
    private static final String ACCEPT_METHOD_NAME = "accept";
    private static final String CLOSE_METHOD_NAME = "close";
    private static final String READ_METHOD_NAME = "read";
    private static final String WRITE_METHOD_NAME = "write";
    private static final String SOCKET_WRITE_METHOD_NAME = "socketWrite";
    private static final String IMPL_CLOSE_SELECTABLE_CHANNEL_METHOD_NAME = "implCloseSelectableChannel";

    /**
     * Index into the custom type names set in getMetaData, so 0 is "Read" and 1 is "Write"; events
     * and telemetry selections use the same values.
     */
    public static final int TYPE_READ = 0;
    public static final int TYPE_WRITE = 1;

    /**
     * Index into customOpenTypeNames: 0 labels an open event "Socket" and 1 labels it
     * "SocketChannel".
     */
    public static final int OPEN_TYPE_SOCKET = 0;
    public static final int OPEN_TYPE_CHANNEL = 1;

    /**
     * One ThroughputState per thread, created on first get, holds the read or write in progress on
     * that thread between its enter and exit callbacks; it is a single slot, not a stack.
     */
    private ThreadLocal currentState = new ThreadLocal() {
        protected Object initialValue() {
            return new ThroughputState();
        }
    };

    /**
     * Each telemetry entry takes an int[] of type indices, so {TYPE_WRITE} = {1} selects only
     * write events, and the open-socket gauge counts open control objects rather than a custom
     * type.
     */
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Sockets").payload(true).events(true).telemetry(true).controlObjectView(true);

        metaData.openTypeName("Socket opened").closeTypeName("Socket closed");
        metaData.customTypeNames(new String[]{"Read", "Write"});
        metaData.customOpenTypeNames(new String[]{"Socket", "SocketChannel"});
        metaData.eventType(EventType.THROUGHPUT);

        int[] writeTypes = new int[]{TYPE_WRITE};
        int[] readTypes = new int[]{TYPE_READ};

        metaData.startTelemetryGroup("Invocation Count");
        metaData.addCountTelemetry("Write Operations", writeTypes, "wo", false);
        metaData.addCountTelemetry("Read Operations", readTypes, "ro", false);

        metaData.startTelemetryGroup("Throughput");
        metaData.addThroughputTelemetry("Write Throughput", writeTypes, "wt", false);
        metaData.addThroughputTelemetry("Read Throughput", readTypes, "rt", false);

        metaData.startTelemetryGroup("Open Sockets");
        metaData.addOpenControlObjectTelemetry("Recorded Open Sockets", "os", false);

        metaData.addSumGroup("read", readTypes);
        metaData.addSumGroup("write", writeTypes);

        return metaData;
    }

    /**
     * Stream sockets are covered through Socket, ServerSocket and the socket stream classes, and
     * NIO through the channel implementation classes; each entry pins one overload by descriptor,
     * so SocketChannelImpl read and write each appear twice, once for a single ByteBuffer and once
     * for a ByteBuffer array with offset and length.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{new InterceptionMethod(SOCKET_CLASS_NAME, GET_INPUT_STREAM_METHOD_NAME, "()Ljava/io/InputStream;"), new InterceptionMethod(SOCKET_CLASS_NAME, GET_OUTPUT_STREAM_METHOD_NAME, "()Ljava/io/OutputStream;"), new InterceptionMethod(SOCKET_CLASS_NAME, CONNECT_METHOD_NAME, "(Ljava/net/SocketAddress;I)V"), new InterceptionMethod(SOCKET_CLASS_NAME, CLOSE_METHOD_NAME, "()V"), new InterceptionMethod(SERVER_SOCKET_CLASS_NAME, ACCEPT_METHOD_NAME, "()Ljava/net/Socket;"), new InterceptionMethod(SERVER_SOCKET_CHANNEL_IMPL_CLASS_NAME, ACCEPT_METHOD_NAME, "()Ljava/nio/channels/SocketChannel;"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, CONNECT_METHOD_NAME, "(Ljava/net/SocketAddress;)Z"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, IMPL_CLOSE_SELECTABLE_CHANNEL_METHOD_NAME, "()V"), new InterceptionMethod(SOCKET_INPUT_STREAM_CLASS_NAME, READ_METHOD_NAME, "([BII)I"), new InterceptionMethod(SOCKET_OUTPUT_STREAM_CLASS_NAME, SOCKET_WRITE_METHOD_NAME, "([BII)V"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, WRITE_METHOD_NAME, "(Ljava/nio/ByteBuffer;)I"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, WRITE_METHOD_NAME, "([Ljava/nio/ByteBuffer;II)J"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, READ_METHOD_NAME, "(Ljava/nio/ByteBuffer;)I"), new InterceptionMethod(SOCKET_CHANNEL_IMPL_CLASS_NAME, READ_METHOD_NAME, "([Ljava/nio/ByteBuffer;II)J")
        };
    }

    /**
     * Enter acts only on connect, write, socketWrite and read; the last three park a payload for
     * exit, and every other intercepted method is handled in interceptionExit alone.
     */
    public void interceptionEnter(InterceptorContext context, Object object, Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Object[] arguments) {
        // Threads whose names start with "_zendeno" are skipped, so the agent's own socket
        // traffic is not recorded.
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) {
            return;
        }
        ProbeContextImpl contextImpl = (ProbeContextImpl) context;

        if (methodName.equals(CONNECT_METHOD_NAME)) {
            // A null address leaves the open event with a null name instead of failing.
            SocketAddress address = (SocketAddress) arguments[0];
            String addressString = null;
            if (address != null) {
                addressString = address.toString();
            }
            // An open event is added only when no open descriptor exists yet for this object, so
            // connecting an already tracked socket does not open it twice; a call seen on
            // java/net/Socket gives OPEN_TYPE_SOCKET (0), a SocketChannelImpl connect gives
            // OPEN_TYPE_CHANNEL (1).
            if (contextImpl.getOpenEventDescriptor(object, -1, false) == null) {
                contextImpl.addEvent(contextImpl.createOpenEvent(addressString, object, desiredAlias.equals(SOCKET_CLASS_NAME) ? OPEN_TYPE_SOCKET : OPEN_TYPE_CHANNEL, null));
            }
        } else if (methodName.equals(WRITE_METHOD_NAME)) {
            // A channel write reports bytes written through its return value, so the count starts
            // at 0 here and is filled in exit.
            Descriptor descriptor = contextImpl.getOpenEventDescriptor(object, TYPE_WRITE, true);
            ThroughputState throughputState = (ThroughputState) currentState.get();
            throughputState.currentPayload = new SocketPayloadInfo(descriptor);
            AnnotationHandler.fillAnnotationInfo(throughputState.currentPayload, true);
            throughputState.currentThroughput = 0;
        } else if (methodName.equals(SOCKET_WRITE_METHOD_NAME)) {
            // socketWrite(byte[], off, len) returns void, so the count comes from len up front:
            // socketWrite(buf, 0, 1024) records 1024.
            Descriptor descriptor = contextImpl.getOpenEventDescriptor(object, TYPE_WRITE, true);
            ThroughputState throughputState = (ThroughputState) currentState.get();
            throughputState.currentPayload = new SocketPayloadInfo(descriptor);
            AnnotationHandler.fillAnnotationInfo(throughputState.currentPayload, true);
            throughputState.currentThroughput = ((Integer) arguments[2]).intValue();
        } else if (methodName.startsWith(READ_METHOD_NAME)) {
            // startsWith matches both the stream read and the channel reads; their byte counts
            // come from the return value in exit.
            Descriptor descriptor = contextImpl.getOpenEventDescriptor(object, TYPE_READ, true);
            ThroughputState throughputState = (ThroughputState) currentState.get();
            throughputState.currentPayload = new SocketPayloadInfo(descriptor);
            AnnotationHandler.fillAnnotationInfo(throughputState.currentPayload, true);
            throughputState.currentThroughput = 0;
        }
    }

    /**
     * A non-null parked payload means this exit ends a read or write begun in interceptionEnter;
     * when it is null, the method name is matched against accept, close and the stream getters
     * instead.
     */
    public void interceptionExit(InterceptorContext context, Object object,
                                 Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Object returnValue) {
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) {
            return;
        }
        ProbeContextImpl contextImpl = (ProbeContextImpl) context;
        ThroughputState throughputState = (ThroughputState) currentState.get();
        BasePayloadInfo payloadInfo = throughputState.currentPayload;
        int throughput = throughputState.currentThroughput;

        // Cleared before any event is built, so the next intercepted call on this thread starts
        // empty even if event creation throws.
        throughputState.currentPayload = null;
        throughputState.currentThroughput = 0;

        if (payloadInfo != null) {
            // The payload's timing is recorded first, then an event of the matching custom type
            // carries the byte count.
            contextImpl.addPayloadInfo(payloadInfo.calculateTime());

            if (methodName.startsWith(SOCKET_WRITE_METHOD_NAME)) {
                BaseProbeEvent baseEvent = (BaseProbeEvent) contextImpl.createCustomEvent(payloadInfo, TYPE_WRITE, object);
                baseEvent.throughput(throughput);
                contextImpl.addEvent(baseEvent);
            } else if (methodName.equals(READ_METHOD_NAME)) {
                BaseProbeEvent baseEvent = (BaseProbeEvent) contextImpl.createCustomEvent(payloadInfo, TYPE_READ, object);
                // A read returns -1 at end of stream; negatives are clamped, so -1 records 0 bytes
                // while 512 records 512.
                int effectiveThroughput = ((Number) returnValue).intValue();
                baseEvent.throughput(effectiveThroughput >= 0 ? effectiveThroughput : 0);
                contextImpl.addEvent(baseEvent);
            } else if (methodName.equals(WRITE_METHOD_NAME)) {
                BaseProbeEvent baseEvent = (BaseProbeEvent) contextImpl.createCustomEvent(payloadInfo, TYPE_WRITE, object);
                // Number covers both the int returned by write(ByteBuffer) and the long returned
                // by write(ByteBuffer[], int, int).
                int effectiveThroughput = ((Number) returnValue).intValue();
                baseEvent.throughput(effectiveThroughput >= 0 ? effectiveThroughput : 0);
                contextImpl.addEvent(baseEvent);
            }
        } else if (methodName.equals(ACCEPT_METHOD_NAME)) {
            if (desiredAlias.equals(SERVER_SOCKET_CLASS_NAME)) {
                // For ServerSocket.accept the accepted Socket, the return value, becomes the
                // control object of the open event, named by the server's local address.
                SocketAddress address = ((ServerSocket) object).getLocalSocketAddress();
                String addressString = null;
                if (address != null) {
                    addressString = address.toString();
                }
                contextImpl.addEvent(contextImpl.createOpenEvent(addressString, returnValue, OPEN_TYPE_SOCKET, null));
            } else if (returnValue != null) {
                ServerSocket serverSocket = ((ServerSocketChannel) object).socket();
                String addressString = null;
                if (serverSocket != null && serverSocket.getLocalSocketAddress() != null) {
                    addressString = serverSocket.getLocalSocketAddress().toString();
                }
                contextImpl.addEvent(contextImpl.createOpenEvent(addressString, returnValue, OPEN_TYPE_CHANNEL, null));
            }
        } else if (methodName.equals(CLOSE_METHOD_NAME) || methodName.equals(IMPL_CLOSE_SELECTABLE_CHANNEL_METHOD_NAME)) {
            // Only events with a positive control-object id are added.
            ProbeEvent closeEvent = contextImpl.createCloseEvent(object);
            if (closeEvent.getControlObjectId() > 0) {
                contextImpl.addEvent(closeEvent);
            }
        } else if (methodName.equals(GET_INPUT_STREAM_METHOD_NAME) || methodName.equals(GET_OUTPUT_STREAM_METHOD_NAME)) {
            // Links the returned stream to the socket that produced it as a delegate control
            // object.
            contextImpl.associateDelegateControlObject(returnValue, object);
        }
    }

    /**
     * A failed call adds no event; it only empties the per-thread slot so its parked payload
     * cannot reach the next exit on this thread.
     */
    public void interceptionExceptionExit(InterceptorContext context, Object object,
                                          Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Throwable throwable) {
        if (!context.isRecording() || Thread.currentThread().getName().startsWith("_zendeno")) {
            return;
        } else {
            ThroughputState throughputState = (ThroughputState) currentState.get();
            throughputState.currentPayload = null;
            throughputState.currentThroughput = 0;
        }
    }

    /**
     * Payload for one read or write, bound to the socket's descriptor, with a fixed type code.
     */
    private static class SocketPayloadInfo extends BasePayloadInfo {

        private SocketPayloadInfo(Descriptor descriptor) {
            super(descriptor);
        }

        public int getType() {
            return -11;
        }
    }
}
