/*
 * Records web service client calls made through the JAX-WS API. Exits of Service.createDispatch
 * and Service.getPort map the returned dispatch or port proxy to the service's qualified name, and
 * a getPort exit can also register the proxy class under its service interface name. For four stub
 * and dispatch class pairs, the stub's invocation-handler invoke and the dispatch's invoke,
 * invokeAsync and invokeOneWay push an Invocation on a per-thread stack at enter, with a payload
 * named after service and operation. Exit pops that entry and records its payload. Each push at
 * enter is popped by exit on both the normal and the exceptional path.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.ThreadLocalStack;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class WsProbe extends AbstractInterceptorProbe {

    private static final int TYPE_SYNCHRONOUS = 0;
    private static final int TYPE_ASYNCHRONOUS = 1;

    private static final String SERVICE = "javax/xml/ws/Service";
    private static final String GET_PORT = "getPort";
    private static final String INVOCATION_HANDLER_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";
    private static final String CREATE_DISPATCH = "createDispatch";
    private static final String INVOKE_ASYNC = "invokeAsync";
    private static final String INVOKE = "invoke";

    /**
     * Maps each dispatch or proxy returned by a Service to its QName string, such as
     * {ns}CalcService; synchronizedMap guards it because clients on any thread register and look
     * up entries.
     */
    private Map objectToServiceName = Collections.synchronizedMap(new WeakIdentityHashMap());
    /**
     * Holds GetPort entries for getPort calls and Invocation entries for invoke calls; an
     * Invocation on top also marks that a call is already in progress on this thread.
     */
    private ThreadLocalStack threadLocalStack = new ThreadLocalStack();

    /**
     * The generic Service and EndpointReference creation methods come first, then five stub and
     * dispatch methods for each implementation pair.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        List list = new ArrayList(Arrays.asList(
                new InterceptionMethod[] {
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljava/lang/Class;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/namespace/QName;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "createDispatch", "(Ljavax/xml/ws/EndpointReference;Ljavax/xml/bind/JAXBContext;Ljavax/xml/ws/Service$Mode;[Ljavax/xml/ws/WebServiceFeature;)Ljavax/xml/ws/Dispatch;"),
                        new InterceptionMethod("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;)Ljava/lang/Object;"),
                        new InterceptionMethod("javax/xml/ws/Service", "getPort", "(Ljavax/xml/namespace/QName;Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;"),
                        new InterceptionMethod("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;)Ljava/lang/Object;"),
                        new InterceptionMethod("javax/xml/ws/Service", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;"),
                        new InterceptionMethod("javax/xml/ws/EndpointReference", "getPort", "(Ljava/lang/Class;[Ljavax/xml/ws/WebServiceFeature;)Ljava/lang/Object;")
                }));

        // Each pair is a port stub class, whose invoke has the invocation-handler signature, and a
        // dispatch class.
        list.addAll(Arrays.asList(getSpecificMethods("com/sun/xml/internal/ws/client/sei/SEIStub", "com/sun/xml/internal/ws/client/dispatch/DispatchImpl")));
        list.addAll(Arrays.asList(getSpecificMethods("com/sun/xml/ws/client/sei/SEIStub", "com/sun/xml/ws/client/dispatch/DispatchImpl")));
        list.addAll(Arrays.asList(getSpecificMethods("org/apache/axis2/jaxws/client/proxy/JAXWSProxyHandler", "org/apache/axis2/jaxws/client/dispatch/BaseDispatch")));
        list.addAll(Arrays.asList(getSpecificMethods("org/apache/cxf/jaxws/JaxWsClientProxy", "org/apache/cxf/jaxws/DispatchImpl")));

        return (InterceptionMethod[]) ((InterceptionMethod[]) list.toArray(new InterceptionMethod[list.size()]));
    }

    /**
     * Builds the five entries for one implementation: the stub's invocation-handler invoke, then
     * invoke, both invokeAsync overloads and invokeOneWay on the dispatch class.
     */
    private InterceptionMethod[] getSpecificMethods(String stubClassName, String dispatchClassName) {
        return new InterceptionMethod[] {
                new InterceptionMethod(stubClassName, INVOKE, INVOCATION_HANDLER_SIGNATURE),
                new InterceptionMethod(dispatchClassName, INVOKE, "(Ljava/lang/Object;)Ljava/lang/Object;"),
                new InterceptionMethod(dispatchClassName, INVOKE_ASYNC, "(Ljava/lang/Object;)Ljavax/xml/ws/Response;"),
                new InterceptionMethod(dispatchClassName, INVOKE_ASYNC, "(Ljava/lang/Object;Ljavax/xml/ws/AsyncHandler;)Ljava/util/concurrent/Future;"),
                new InterceptionMethod(dispatchClassName, "invokeOneWay", "(Ljava/lang/Object;)V")
        };
    }

    /**
     * Index 0 counts and times synchronous calls and index 1 counts asynchronous ones; only
     * synchronous calls get an average duration.
     */
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Web Services").payload(true).events(true).telemetry(true);
        metaData.startTelemetryGroup("Web Service Calls");
        metaData.addCountTelemetry("Synchronous Calls", new int[] {TYPE_SYNCHRONOUS}, "sc", false);
        metaData.addCountTelemetry("Asynchronous Calls", new int[] {TYPE_ASYNCHRONOUS}, "ac", false);
        metaData.startTelemetryGroup("Call Duration");
        metaData.addAverageDurationTelemetry("Average Synchronous Call Duration", new int[] {TYPE_SYNCHRONOUS}, "sd", false);
        metaData.customTypeNames(new String[] {"Synchronous", "Asynchronous"});
        metaData.formatPayloadOperation(true);
        return metaData;
    }

    @Override
    public void interceptionExit(InterceptorContext context, Object object, Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Object returnValue) throws IOException {
        exit(context, object, methodName, returnValue);
    }

    /**
     * Shared by normal and exceptional exits; the exceptional path passes a null return value,
     * which skips name and class registration but still pops the stack.
     */
    private void exit(InterceptorContext context, Object object, String methodName, Object returnValue) {
        if (methodName.equals(CREATE_DISPATCH)) {
            registerServiceName(object, returnValue);
        } else if (methodName.equals(GET_PORT)) {
            registerServiceName(object, returnValue);
            // Pops the GetPort pushed at enter; the proxy class is given the interface's name for
            // display only when registerClass returns true, with the same constant 12 passed to
            // both calls.
            if (!threadLocalStack.isEmpty()) {
                Object popObject = threadLocalStack.pop();

                if ((returnValue != null) && (popObject instanceof GetPort)) {
                    Class interfaceClass = ((GetPort) popObject).interfaceClass;
                    if ((interfaceClass != null) && (InstrumentationCallee.registerClass(returnValue.getClass(), 12))) {
                        Agent.registerDisplayName(returnValue.getClass().getName(), interfaceClass.getName(), 12);
                    }
                }
            }
        } else if (!threadLocalStack.isEmpty()) {
            Object item = threadLocalStack.pop();
            if ((item instanceof Invocation))
                recordPayload(context, ((Invocation) item).payload, 0);
        }
    }

    /**
     * Only Service receivers are mapped, so EndpointReference.getPort adds no entry, and a null
     * return value or service name leaves the map unchanged.
     */
    private void registerServiceName(Object object, Object returnValue) {
        if ((returnValue != null) && ((object instanceof Service))) {
            QName serviceName = ((Service) object).getServiceName();
            if (serviceName != null)
                objectToServiceName.put(returnValue, serviceName.toString());
        }
    }

    @Override
    public void interceptionEnter(InterceptorContext context, Object object, Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Object[] arguments) throws IllegalAccessException, IOException {
        if (methodName.equals(GET_PORT)) {
            // The service interface is the first argument for getPort(Class...) and
            // EndpointReference.getPort, and the second for getPort(QName, Class...).
            threadLocalStack.push(new GetPort(arguments[0] instanceof Class ? arguments[0] : arguments[1]));
        } else if (methodSignature.equals(INVOCATION_HANDLER_SIGNATURE)) {
            Invocation invocation = new Invocation();
            // A payload is made only while recording and when no Invocation is on top of the
            // stack, so an invoke reached from inside another invocation on this thread is pushed
            // with a null payload and only the outermost call is named; the push happens either
            // way to keep exit's pop paired.
            if (context.isRecording() && (
                    (threadLocalStack.isEmpty()) || (!(threadLocalStack.peek() instanceof Invocation)))) {
                // arguments[0] is the proxy the handler serves, the same object getPort returned
                // and registered.
                String serviceName = (String) objectToServiceName.get(arguments[0]);
                Method method = (Method) arguments[1];
                // A method returning Future is an async operation and gets the async
                // operation-name prefix; with service {ns}Calc and method add the name is
                // {ns}Calc.add, and with no registered service it falls back to the declaring
                // class, such as calc.CalcPort.add.
                String namePrefix = (method.getReturnType() != null) && (Future.class.isAssignableFrom(method.getReturnType())) ? metaData.getOperationName(TYPE_ASYNCHRONOUS) : "";
                if (serviceName != null)
                    invocation.payload = new WsPayload(namePrefix + serviceName + "." + method.getName());
                else
                    invocation.payload = new WsPayload(namePrefix + getMethodDescription(method));
            }
            threadLocalStack.push(invocation);
        } else if (methodName.startsWith(INVOKE)) {
            Invocation invocation = new Invocation();
            if (context.isRecording() && ((threadLocalStack.isEmpty()) || (!(threadLocalStack.peek() instanceof Invocation)))) {
                String serviceName = (String) objectToServiceName.get(object);
                // A dispatch with no registered service gets no payload; the prefix is added for
                // invokeAsync only, so invoke and invokeOneWay get the plain service name.
                if (serviceName != null) {
                    String namePrefix = methodName.equals(INVOKE_ASYNC) ? metaData.getOperationName(TYPE_ASYNCHRONOUS) : "";
                    invocation.payload = new WsPayload(namePrefix + serviceName);
                }
            }
            threadLocalStack.push(invocation);
        }
    }

    /**
     * Delegates to exit so the stack entry pushed at enter is removed when the call throws.
     */
    @Override
    public void interceptionExceptionExit(InterceptorContext context, Object object, Class classBeingRedefined, String desiredAlias, String methodName, String methodSignature, Throwable throwable) {
        exit(context, object, methodName, null);
    }

    private String getMethodDescription(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Stack entry for one call; payload stays null when the call is not recorded or is nested.
     */
    private static class Invocation {
        WsProbe.WsPayload payload;

        private Invocation() {
        }
    }

    /**
     * Stack entry carrying the service interface class taken from getPort's arguments.
     */
    private static class GetPort {
        Class interfaceClass;

        private GetPort(Object object) {
            this.interfaceClass = (Class) object;
        }
    }

    /**
     * Payload named by its description, with annotation info filled at construction and a fixed
     * type code.
     */
    private static class WsPayload extends BasePayloadInfo {

        public WsPayload(String description) {
            super(description);
            AnnotationHandler.fillAnnotationInfo(this, true);
        }

        public int getType() {
            return -33;
        }
    }
}
