/*
 * Times JMS message handling and reports it as payload entries, events and message-count
 * telemetry. It covers asynchronous delivery through onMessage on message listeners or
 * message-driven beans, and synchronous receive, receive(timeout) and receiveNoWait calls on
 * message consumers. On entry a MessageInfo is pushed on a per-thread stack. On a normal exit it
 * is popped and, when the stack is then empty, timed and reported as a synchronous or asynchronous
 * event. On an exception exit it is popped and dropped. Message descriptions come from the
 * resolver script set by setConfiguration, or else from the message's destination.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AgentProbeConfig;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class JmsProbe extends AbstractInterceptorProbe {
    private static final String INTERFACE_MESSAGE_LISTENER = "javax.jms.MessageListener";
    private static final String INTERFACE_MESSAGE_DRIVEN_BEAN = "javax.ejb.MessageDrivenBean";
    private static final String METHOD_ON_MESSAGE = "onMessage";
    private static final String SIGNATURE_ON_MESSAGE = "(Ljavax/jms/Message;)V";
    private static final String INTERFACE_MESSAGE_CONSUMER = "javax.jms.MessageConsumer";
    private static final String METHOD_RECEIVE = "receive";
    private static final String METHOD_RECEIVE_NO_WAIT = "receiveNoWait";
    private static final String SIGNATURE_RECEIVE_NO_TIMEOUT = "()Ljavax/jms/Message;";
    private static final String SIGNATURE_RECEIVE_TIMEOUT = "(J)Ljavax/jms/Message;";
    public static final int TYPE_SYNCHRONOUS = 0;
    public static final int TYPE_ASYNCHRONOUS = 1;

    /**
     * Null until setConfiguration receives a JmsProbeConfig; while null, descriptions always fall
     * back to the destination.
     */
    private Script jmsResolverScript;

    /**
     * One stack per thread, shared by onMessage and receive calls. Its depth is the nesting of
     * intercepted calls, which lets exit tell the outermost call from inner ones.
     */
    private ThreadLocalStack messageInfoStack = new ThreadLocalStack();

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptionMethod(METHOD_ON_MESSAGE, SIGNATURE_ON_MESSAGE),
                new InterceptionMethod(METHOD_RECEIVE, SIGNATURE_RECEIVE_NO_TIMEOUT),
                new InterceptionMethod(METHOD_RECEIVE, SIGNATURE_RECEIVE_TIMEOUT),
                new InterceptionMethod(METHOD_RECEIVE_NO_WAIT, SIGNATURE_RECEIVE_NO_TIMEOUT)
        };
    }

    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JMS").
                payload(true).
                events(true).
                telemetry(true);
        // The type indices 0 and 1 match TYPE_SYNCHRONOUS and TYPE_ASYNCHRONOUS, and the names on
        // the next line follow the same order.
        metaData.addCountTelemetry("Messages", new int[] { 0, 1 }, "ms", true);
        metaData.customTypeNames(new String[] { "Synchronous message", "Asynchronous message" });
        return metaData;
    }

    public void interceptionEnter(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Object[] args) {
        if (!context.isRecording()) {
            return;
        }
        if (target == null) {
            return;
        }
        // Enter and exit both repeat the interface and method checks, so a push on enter always
        // has a matching pop on exit for the same call.
        if (isOnMessage(context, target, methodName, descriptor)) {
            // By the onMessage descriptor, args[0] is the delivered Message, so its description is
            // known at entry.
            handleEnterAnnotation(getMessageDescription(args[0]));
        } else if (isSyncReceive(context, target, methodName, descriptor)) {
            // A receive has no message yet at entry; the description is set on exit from the
            // returned message.
            handleEnterAnnotation(null);
        }
    }

    /**
     * Unlike enter, exit does not check isRecording, so an entry pushed while recording is still
     * popped if recording stopped in between.
     */
    public void interceptionExit(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Object result) {
        if (target == null) {
            return;
        }
        // An exit with nothing pushed, for example because recording was off at entry, is ignored
        // so the stack never underflows.
        if (messageInfoStack.isEmpty()) {
            return;
        }
        if (isOnMessage(context, target, methodName, descriptor)) {
            handleExitAnnotation(context, null, TYPE_ASYNCHRONOUS);
        } else if (isSyncReceive(context, target, methodName, descriptor)) {
            // A receiveNoWait with nothing waiting or a timed-out receive returns null, which
            // getMessageDescription turns into "null message".
            handleExitAnnotation(context, getMessageDescription(result), TYPE_SYNCHRONOUS);
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Object target, Class targetClass, String owner,
            String methodName, String descriptor, Throwable exception) {
        if (target == null) {
            return;
        }
        if (messageInfoStack.isEmpty()) {
            return;
        }
        if (isOnMessage(context, target, methodName, descriptor) ||
                isSyncReceive(context, target, methodName, descriptor)) {
            // A failed call is discarded without payload or event, but it must still be popped to
            // keep the stack balanced.
            messageInfoStack.pop();
        }
    }

    private void handleEnterAnnotation(String description) {
        MessageInfo messageInfo = new MessageInfo(description);
        AnnotationHandler.fillAnnotationInfo(messageInfo, true);
        messageInfoStack.push(messageInfo);
    }

    private void handleExitAnnotation(InterceptorContext context, String description, int type) {
        MessageInfo messageInfo = (MessageInfo) messageInfoStack.pop();
        if (messageInfo != null) {
            // Null means keep the description set at entry, which is the onMessage case.
            if (description != null) {
                messageInfo.setDescription(description);
            }
            // Only the outermost call is reported. For example, in onMessage calling receive, the
            // receive exit pops its entry but leaves the onMessage entry on the stack, so nothing
            // is reported. The onMessage exit then empties the stack and reports one asynchronous
            // event.
            if (messageInfoStack.isEmpty()) {
                messageInfo.calculateTime();
                context.addPayloadInfo(messageInfo);
                context.addEvent(context.createCustomEvent(messageInfo, type, null));
            }
        }
    }

    private boolean isOnMessage(InterceptorContext context, Object target, String methodName, String descriptor) {
        // The name and descriptor alone could match unrelated classes, so the target must also
        // implement one of the listener interfaces.
        return (context.implementsInterface(target, INTERFACE_MESSAGE_LISTENER) ||
                context.implementsInterface(target, INTERFACE_MESSAGE_DRIVEN_BEAN)) &&
                AnnotationHandler.isTargetMethod(methodName, descriptor, METHOD_ON_MESSAGE, SIGNATURE_ON_MESSAGE);
    }

    private boolean isSyncReceive(InterceptorContext context, Object target, String methodName, String descriptor) {
        return context.implementsInterface(target, INTERFACE_MESSAGE_CONSUMER) &&
                (AnnotationHandler.isTargetMethod(methodName, descriptor, METHOD_RECEIVE, SIGNATURE_RECEIVE_NO_TIMEOUT) ||
                AnnotationHandler.isTargetMethod(methodName, descriptor, METHOD_RECEIVE, SIGNATURE_RECEIVE_TIMEOUT) ||
                AnnotationHandler.isTargetMethod(methodName, descriptor, METHOD_RECEIVE_NO_WAIT, SIGNATURE_RECEIVE_NO_TIMEOUT));
    }

    private String getMessageDescription(Object message) {
        StringBuffer buffer = new StringBuffer();
        if (message == null) {
            buffer.append("null message");
        } else {
            try {
                String resolved = null;
                // The user script gets the first chance. If it throws or returns null, the
                // destination is used instead.
                if (jmsResolverScript != null) {
                    try {
                        resolved = (String) jmsResolverScript.evaluate(new Object[] { message });
                    } catch (Throwable t) {
                        // a failing resolver script falls back to the destination
                    }
                }
                if (resolved != null) {
                    buffer.append(resolved);
                } else {
                    try {
                        // getJMSDestination is called by reflection. setAccessible lets the call
                        // work even when the message's implementation class is not public.
                        Object destination = AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws IllegalAccessException, InvocationTargetException,
                                    NoSuchMethodException {
                                Method method = message.getClass().getMethod("getJMSDestination", CLASSES_NO_PARAMETERS);
                                method.setAccessible(true);
                                return method.invoke(message, OBJECTS_NO_PARAMETERS);
                            }
                        });
                        buffer.append("Destination: ");
                        buffer.append(destination);
                    } catch (Throwable t) {
                        // If the destination lookup fails, the description stays empty.
                        buffer.append("");
                    }
                }
            } catch (Exception e) {
                // Exceptions not handled by the inner blocks give the fixed text "invalid
                // message".
                buffer.append("invalid message");
            }
        }
        return buffer.toString();
    }

    public void setConfiguration(AgentProbeConfig configuration, ProbeState state, boolean initial) {
        // Any other configuration type leaves the current script unchanged.
        if (configuration instanceof JmsProbeConfig) {
            jmsResolverScript = ((JmsProbeConfig) configuration).loadJmsResolverScript();
        }
    }

    /**
     * Payload record for one message. Its description can be replaced on exit once the received
     * message is known.
     */
    private static class MessageInfo extends BasePayloadInfo {

        public MessageInfo(String description) {
            super(description);
        }

        public int getType() {
            return -2;
        }
    }
}
