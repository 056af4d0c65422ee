/*
 * Hooks JDK RMI internals on both sides of a remote call: entering UnicastRef.invoke pushes an
 * Invoke frame on a per-thread stack, and entering UnicastServerRef.dispatch pushes a Dispatch
 * frame. Both are popped on normal or exceptional exit, where any payload built for the frame is
 * recorded. While a frame is on top, the StreamRemoteCall and TCPConnection hooks use reflection
 * to swap in wrapping connection streams and a PushbackInputStream, so extra data is written at
 * executeCall and read back at releaseInputStream. Private field handles are looked up once and
 * cached in volatile statics, and behaviour is driven by static flags that setConfiguration fills.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.EnhancedInterceptionMethod;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.rmi.Remote;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import sun.rmi.transport.Connection;
import sun.rmi.transport.JProfilerConnectionInputStream;
import sun.rmi.transport.JProfilerConnectionOutputStream;
import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPConnection;

public class RmiProbe extends AbstractInterceptorProbe {
    /**
     * Type indices: they select the telemetry entries, the operation name prefix and the position
     * in customTypeNames, so client must stay 0 and server 1.
     */
    private static final int TYPE_CLIENT = 0;
    private static final int TYPE_SERVER = 1;

    private static final String STREAM_REMOTE_CALL = "sun/rmi/transport/StreamRemoteCall";
    private static final String UNICAST_REF = "sun/rmi/server/UnicastRef";
    private static final String UNICAST_SERVER_REF = "sun/rmi/server/UnicastServerRef";
    private static final String TCP_CONNECTION = "sun/rmi/transport/tcp/TCPConnection";

    private static final String GET_OUTPUT_STREAM = "getOutputStream";
    private static final String GET_INPUT_STREAM = "getInputStream";
    private static final String INIT = "<init>";
    private static final String RELEASE_INPUT_STREAM = "releaseInputStream";
    private static final String EXECUTE_CALL = "executeCall";

    public static final String DISPATCH = "dispatch";
    public static final String LOG_CALL = "logCall";

    /**
     * Frames are pushed only by the invoke and dispatch enter branches and popped only in exit;
     * every other hook just peeks at the top frame to find which side of the call it is running
     * on.
     */
    private static ThreadLocalStack threadLocalStack = new ThreadLocalStack();

    /**
     * Resolved lazily by the two lookup methods; the field assigned last in each group doubles as
     * the "already resolved" check.
     */
    private static volatile Field tcpConnectionInField;
    private static volatile Field tcpConnectionSocketField;
    private static volatile Field streamRemoteInField;
    private static volatile Field streamRemoteOutField;
    private static volatile Field streamRemoteConnField;

    /**
     * These stay false until setConfiguration runs, whereas RmiProbeConfig defaults both recording
     * flags to true.
     */
    private static boolean tracking = false;
    private static boolean recordClient = false;
    private static boolean recordServer = false;

    private static int split = RmiProbeConfig.SPLIT_IP;

    /**
     * interceptionEnter dispatches on class, then method name, and has no branch of its own for
     * executeCall, which reaches its final StreamRemoteCall else branch;
     * TCPConnection.getInputStream shares a name with a StreamRemoteCall method and is told apart
     * by the class check that comes first.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethod(STREAM_REMOTE_CALL,
                        INIT,
                        "(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V"),
                new InterceptionMethod(STREAM_REMOTE_CALL,
                        GET_OUTPUT_STREAM,
                        "(Z)Ljava/io/ObjectOutput;"),
                new InterceptionMethod(STREAM_REMOTE_CALL,
                        GET_INPUT_STREAM,
                        "()Ljava/io/ObjectInput;"),
                new EnhancedInterceptionMethod(STREAM_REMOTE_CALL,
                        RELEASE_INPUT_STREAM,
                        "()V",
                        2),
                new InterceptionMethod(STREAM_REMOTE_CALL,
                        EXECUTE_CALL,
                        "()V"),
                new InterceptionMethod(UNICAST_REF,
                        "invoke", "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;[Ljava/lang/Object;J)Ljava/lang/Object;"),
                new InterceptionMethod(TCP_CONNECTION,
                        "getInputStream",
                        "()Ljava/io/InputStream;"),
                new InterceptionMethod(UNICAST_SERVER_REF,
                        DISPATCH,
                        "(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V"),
                new InterceptionMethod(UNICAST_SERVER_REF,
                        LOG_CALL,
                        "(Ljava/rmi/Remote;Ljava/lang/Object;)V")
        };
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("RMI")
                .payload(true)
                .events(true)
                .telemetry(true);
        // Each telemetry entry is keyed by an array of type indices, giving separate counts and
        // average durations for client and server calls.
        metaData.addCountTelemetry("Client Calls", new int[] {TYPE_CLIENT}, "cc", true);
        metaData.addCountTelemetry("Server Calls", new int[] {TYPE_SERVER}, "sc", true);
        metaData.addAverageDurationTelemetry("Average Client Call Duration", new int[] {TYPE_CLIENT}, "cd", false);
        metaData.addAverageDurationTelemetry("Average Server Call Duration", new int[] {TYPE_SERVER}, "sd", false);
        // Order must match TYPE_CLIENT and TYPE_SERVER.
        metaData.customTypeNames(new String[] {"Client Call", "Server Call"});
        metaData.formatPayloadOperation(true);

        return metaData;
    }

    /**
     * Normal and exceptional exits share exit(), so a frame pushed on enter is popped either way.
     */
    public void interceptionExit(InterceptorContext interceptorContext, Object target, Class<?> clazz, String instrumentedClass,
                                 String methodName, String descriptor, Object returnValue) throws IOException {
        exit(interceptorContext, instrumentedClass, methodName);
    }

    /**
     * Only client-call payloads are annotated.
     */
    protected boolean isAnnotatePayload(int typeIndex) {
        return typeIndex == TYPE_CLIENT;
    }

    /**
     * Only the invoke and dispatch exits pop, mirroring the only two enter branches that push. The
     * popped frame is type-checked after it is removed, so a frame of the wrong type is still
     * discarded.
     */
    private void exit(InterceptorContext interceptorContext, String instrumentedClass, String methodName) {
        if (!threadLocalStack.isEmpty()) {
            if (instrumentedClass.equals(UNICAST_REF)) {
                Object top = threadLocalStack.pop();
                if (top instanceof Invoke) {
                    Invoke invoke = (Invoke) top;
                    recordPayload(interceptorContext, invoke.payload);
                }
            } else if (methodName.equals(DISPATCH)) {
                Object top = threadLocalStack.pop();
                if (top instanceof Dispatch) {
                    Dispatch dispatch = (Dispatch) top;
                    // A non-zero id means releaseInputStream entered an annotation method for this
                    // dispatch, and this exit is its matching leave.
                    if (dispatch.splitMethodId != 0) {
                        AnnotationHandler.exitAnnotationMethod(dispatch.splitMethodId);
                    }
                    recordPayload(interceptorContext, dispatch.payload);
                }
            }
        }
    }

    public static int getSplit() {
        return split;
    }

    /**
     * One-shot read that clears the flag on the top Invoke. If the constructor hook saw -1, the
     * first call returns the value of tracking and any later call in the same invoke returns
     * false; with tracking off it always returns false.
     */
    public static boolean isHandleNextCall() {
        boolean zendenoConnection = false;
        if (!threadLocalStack.isEmpty() && threadLocalStack.peek() instanceof Invoke) {
            Invoke invoke = (Invoke) threadLocalStack.peek();
            zendenoConnection = invoke.handleNextCall && tracking;
            invoke.handleNextCall = false;
        }
        return zendenoConnection;
    }

    public void interceptionEnter(InterceptorContext interceptorContext, Object target, Class<?> clazz, String instrumentedClass,
                                  String methodName, String descriptor, Object[] parameters) throws IllegalAccessException, IOException {
        if (instrumentedClass.equals(STREAM_REMOTE_CALL)) {
            if (methodName.equals(INIT)) {
                // The constructor's first argument is the connection and its third an int; the
                // next call is marked for handling only when that int is -1.
                if (!threadLocalStack.isEmpty() && threadLocalStack.peek() instanceof Invoke) {
                    Invoke invoke = (Invoke) threadLocalStack.peek();
                    invoke.connection = (Connection) parameters[0];
                    invoke.handleNextCall = (Integer) parameters[2] == -1;
                }
            } else if (methodName.equals(GET_OUTPUT_STREAM)) {
                // Wraps only when the reflective fields resolved, the connection is a reusable
                // TCPConnection and out is still null, so a stream that is already set is never
                // replaced.
                if (getStreamRemoteCallFields(target)) {
                    Connection connection = getConnectionFromCall(target);
                    if (connection != null && streamRemoteOutField.get(target) == null) {
                        JProfilerConnectionOutputStream out =
                                new JProfilerConnectionOutputStream(
                                        connection,
                                        (Boolean) parameters[0]);
                        streamRemoteOutField.set(target, out);
                    }
                }
            } else if (methodName.equals(GET_INPUT_STREAM)) {
                if (getStreamRemoteCallFields(target)) {
                    Connection connection = getConnectionFromCall(target);
                    if (connection != null && streamRemoteInField.get(target) == null) {
                        JProfilerConnectionInputStream in =
                                new JProfilerConnectionInputStream(connection);
                        streamRemoteInField.set(target, in);
                    }
                }
            } else if (methodName.equals(RELEASE_INPUT_STREAM)) {
                // Server side only: acts solely for a Dispatch frame flagged as having arrived on
                // the wrapping input stream.
                if (!threadLocalStack.isEmpty() && threadLocalStack.peek() instanceof Dispatch) {
                    Dispatch dispatch = (Dispatch) threadLocalStack.peek();
                    if (dispatch.zendeno && getStreamRemoteCallFields(target)) {
                        Object in = streamRemoteInField.get(target);
                        if (in instanceof JProfilerConnectionInputStream) {
                            String splittingString = ((JProfilerConnectionInputStream) in).readSplitting();
                            // The zero check allows a single annotation enter per dispatch, which
                            // exit() later balances with one exit.
                            if (splittingString != null && dispatch.splitMethodId == 0) {
                                dispatch.splitMethodId = AnnotationHandler.enterAnnotationMethod(splittingString);
                            }
                            // calledMethod is set only by the logCall hook for flagged frames, so
                            // server payloads exist only for requests on the wrapping stream. The
                            // operation is the server operation name followed by, for example,
                            // "Calc.add".
                            if (dispatch.calledMethod != null && interceptorContext.isRecording() && recordServer) {
                                dispatch.payload = new RmiPayload(metaData.getOperationName(TYPE_SERVER) +
                                        getMethodDescription(dispatch.calledMethod));
                            }
                        }
                    }
                }
            } else if (!threadLocalStack.isEmpty() && threadLocalStack.peek() instanceof Invoke) {
                ObjectOutput objectOutput = ((StreamRemoteCall) target).getOutputStream();
                if (objectOutput instanceof JProfilerConnectionOutputStream) {
                    ((JProfilerConnectionOutputStream) objectOutput).writeCallSite();
                }
            }
        } else if (methodName.equals(DISPATCH)) {
            // Registers the class of the remote object being dispatched to.
            InstrumentationCallee.registerClass(parameters[0].getClass(), 11);
            Dispatch dispatch = new Dispatch();
            if (parameters[1] instanceof StreamRemoteCall) {
                StreamRemoteCall streamRemoteCall = (StreamRemoteCall) parameters[1];
                Object in = streamRemoteCall.getInputStream();
                // A wrapping input stream marks this dispatch, which gates the releaseInputStream
                // and logCall handling.
                if (in instanceof JProfilerConnectionInputStream) {
                    ((JProfilerConnectionInputStream) in).handleNextCall();
                    dispatch.zendeno = true;
                }
            }
            // Pushed even when unflagged, so exit always has a matching frame to pop.
            threadLocalStack.push(dispatch);
        } else if (methodName.equals(LOG_CALL)) {
            // logCall may carry a non-Method object, and only a Method is stored.
            if (parameters[1] instanceof Method) {
                if (!threadLocalStack.isEmpty() && threadLocalStack.peek() instanceof Dispatch) {
                    Dispatch dispatch = (Dispatch) threadLocalStack.peek();
                    if (dispatch.zendeno) {
                        dispatch.calledMethod = (Method) parameters[1];
                    }
                }
            }
        } else if (instrumentedClass.equals(UNICAST_REF)) {
            Class<?> implementationClass = parameters[0].getClass();
            // The interface scan runs only when registerClass returns true. Example: a class
            // implementing Remote and Calc counts one interface and gets Calc as its display name;
            // one implementing Calc and Admin counts two and gets none.
            if (InstrumentationCallee.registerClass(implementationClass, 10)) {
                Class<?> interfaceClass = null;
                int interfaceCount = 0;
                Class<?>[] interfaces = implementationClass.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    String interfaceName = interfaces[i].getName();
                    if (!interfaceName.equals(Remote.class.getName())) {
                        interfaceClass = interfaces[i];
                        interfaceCount ++;
                    }
                }
                if (interfaceCount == 1 && interfaceClass != null) {
                    Agent.registerDisplayName(implementationClass.getName(), interfaceClass.getName(),
                            10);
                }
            }
            // A frame is pushed on every invoke so exit can pop it; the payload is built only
            // while recording with recordClient on.
            Invoke invoke = new Invoke();
            if (parameters[1] instanceof Method && interceptorContext.isRecording() && recordClient) {
                invoke.payload = new RmiPayload(metaData.getOperationName(TYPE_CLIENT) +
                        getMethodDescription((Method) parameters[1]));
            }
            threadLocalStack.push(invoke);
        } else if (instrumentedClass.equals(TCP_CONNECTION)) {
            // Replaces the connection's input before it is handed out, so later reads go through a
            // PushbackInputStream.
            setPushBackInputStream(target);
        }
    }

    private String getMethodDescription(Method method) {
        // E.g. the method add declared in class Calc gives "Calc.add".
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    public static boolean isTracking() {
        return tracking;
    }

    /**
     * Returns null unless conn is exactly a TCPConnection whose fields resolved and which is
     * reusable; a null conn fails the lookup before isReusable is called.
     */
    private Connection getConnectionFromCall(Object call) throws IllegalAccessException {
        Connection connection = (Connection) streamRemoteConnField.get(call);
        if (!getTCPConnectionFields(connection) || !connection.isReusable()) {
            return null;
        }
        return connection;
    }

    /**
     * Reuses the in field when set, otherwise buffers the socket's stream, then wraps it in a
     * PushbackInputStream unless it already is one and writes it back. Returns true only when a
     * reusable TCPConnection was handled.
     */
    private boolean setPushBackInputStream(Object tcpConnection) throws IllegalAccessException, IOException {
        InputStream in = null;
        if (getTCPConnectionFields(tcpConnection) && ((TCPConnection) tcpConnection).isReusable()) {
            in = (InputStream) tcpConnectionInField.get(tcpConnection);
            if (in == null) {
                in = new BufferedInputStream(
                    ((Socket) tcpConnectionSocketField.get(tcpConnection)).getInputStream()
                );
            }
            if (!(in instanceof PushbackInputStream)) {
                in = new PushbackInputStream(in);
                tcpConnectionInField.set(tcpConnection, in);
            }
        }
        return in != null;
    }

    /**
     * Requires the exact StreamRemoteCall class, so subclasses are rejected. If any field lookup
     * throws, the inner catch reports it, the fields after it stay null and the method returns
     * false; because conn is assigned last it stays null, and the next call retries the lookup.
     */
    private boolean getStreamRemoteCallFields(Object streamRemoteCall) {
        if (streamRemoteCall == null) {
            return false;
        }
        if (!streamRemoteCall.getClass().equals(StreamRemoteCall.class)) {
            return false;
        }
        if (streamRemoteConnField == null) {
            try {
                // setAccessible runs inside doPrivileged so it carries the agent's own
                // permissions.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            Field inField = StreamRemoteCall.class.getDeclaredField("in");
                            inField.setAccessible(true);
                            streamRemoteInField = inField;

                            Field outField = StreamRemoteCall.class.getDeclaredField("out");
                            outField.setAccessible(true);
                            streamRemoteOutField = outField;

                            Field connField = StreamRemoteCall.class.getDeclaredField("conn");
                            connField.setAccessible(true);
                            streamRemoteConnField = connField;
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                // Any failure here also counts as unresolved.
                AnnotationHandler.handleThrowable(e);
                return false;
            }
        }
        return streamRemoteInField != null && streamRemoteOutField != null && streamRemoteConnField != null;
    }

    /**
     * Same scheme as getStreamRemoteCallFields, with the socket field, set last, as the resolved
     * check.
     */
    private boolean getTCPConnectionFields(Object tcpConnection) {
        if (tcpConnection == null) {
            return false;
        }
        if (!tcpConnection.getClass().equals(TCPConnection.class)) {
            return false;
        }
        if (tcpConnectionSocketField == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        try {
                            Field inField = TCPConnection.class.getDeclaredField("in");
                            inField.setAccessible(true);
                            tcpConnectionInField = inField;

                            Field socketField = TCPConnection.class.getDeclaredField("socket");
                            socketField.setAccessible(true);
                            tcpConnectionSocketField = socketField;
                        } catch (Throwable t) {
                            AnnotationHandler.handleThrowable(t);
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                AnnotationHandler.handleThrowable(e);
                return false;
            }
        }
        return tcpConnectionInField != null && tcpConnectionSocketField != null;
    }

    public void interceptionExceptionExit(InterceptorContext interceptorContext, Object target, Class<?> clazz, String instrumentedClass,
                                          String methodName, String descriptor, Throwable e) {
        exit(interceptorContext, instrumentedClass, methodName);
    }

    public void setConfiguration(AgentProbeConfig config, ProbeState state, boolean jvm) {
        // A config of another type leaves the flags unchanged, yet a disabled state below still
        // forces tracking off.
        if (config instanceof RmiProbeConfig) {
            RmiProbeConfig rmiProbeConfig = (RmiProbeConfig) config;
            tracking = rmiProbeConfig.isTracking();
            recordClient = rmiProbeConfig.isRecordClient();
            recordServer = rmiProbeConfig.isRecordServer();
            split = rmiProbeConfig.getSplit();
        }
        if (state == ProbeState.STATE_DISABLED) {
            tracking = false;
        }
    }

    private static class RmiPayload extends BasePayloadInfo {
        public RmiPayload(String operation) {
            super(operation);
            // Annotation info is filled in as the payload is constructed, so on the thread that
            // runs the enter hook.
            AnnotationHandler.fillAnnotationInfo(this, true);
        }

        public int getType() {
            return -32;
        }
    }

    /**
     * Per-thread client frame. The StreamRemoteCall constructor hook sets connection and
     * handleNextCall, and isHandleNextCall clears the flag.
     */
    public static class Invoke {
        Connection connection;
        boolean handleNextCall;
        RmiPayload payload;
    }

    /**
     * Per-thread stack frame for a server dispatch. zendeno is true only when the request came
     * through the wrapping input stream, and only then are the called method and split id filled
     * in.
     */
    public static class Dispatch {
        boolean zendeno;
        /**
         * Zero means no annotation method was entered for this dispatch.
         */
        long splitMethodId;
        /**
         * Set by the logCall hook and read when releaseInputStream builds the server payload.
         */
        Method calledMethod;
        RmiPayload payload;
    }
}
