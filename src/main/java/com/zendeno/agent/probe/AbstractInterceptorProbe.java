/*
 * Base for interceptor probes that supplies a default instrumentation type, default creation text
 * and debug printing of intercepted calls. Its main job is recordPayload: it looks up the
 * payload's type by description in the inherited meta data, timestamps the payload, adds it to the
 * context as an annotated or hotspot-only payload, and creates a custom event when a type is
 * known. It relies on metaData and contextImpl from AbstractProbe being set before payloads are
 * recorded.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;

import java.util.Arrays;

public abstract class AbstractInterceptorProbe extends AbstractProbe implements InterceptorProbe
{

    public final static int INSTR_TYPE_INNER = 1;
    public final static int INSTR_TYPE_OUTER = 2;

    /**
     * Shared zero-length arrays, so callers that need an empty parameter list do not allocate one
     * each time.
     */
    protected static final Class[] CLASSES_NO_PARAMETERS = new Class[0];
    protected static final Object[] OBJECTS_NO_PARAMETERS = new Object[0];

    protected static int COLOR_GREEN = 0xff00c400;
    protected static int COLOR_BLUE = 0xff0000dc;
    protected static int COLOR_GREEN_VARIANT = 0xffc8ff64;
    protected static int COLOR_BLUE_VARIANT = 0xff64c8ff;

    /**
     * Prints the call details to standard output, with one line per field and the parameters shown
     * as a list.
     */
    protected void debugEnter(String declaringClass, String methodName, String methodSignature, Object object, Object[] parameters)
    {
        System.out.println("annotation enter with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  parameters " + Arrays.asList(parameters));
        System.out.println();
    }

    protected void debugExit(String declaringClass, String methodName, String methodSignature, Object object, Object returns)
    {
        System.out.println("annotation exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  return value " + returns);
        System.out.println();
    }

    protected void debugExceptionExit(String declaringClass, String methodName, String methodSignature, Object object, Throwable throwable)
    {
        System.out.println("annotation exception exit with ");
        System.out.println("  type " + getClass().getName());
        System.out.println("  declaringClass " + declaringClass);
        System.out.println("  methodName " + methodName);
        System.out.println("  methodSignature " + methodSignature);
        System.out.println("  object " + object);
        System.out.println("  throwable " + throwable);
        System.out.println();
    }

    /**
     * Inner instrumentation is the default; subclasses override this to ask for the outer type.
     */
    public int getInstrumentationType()
    {
        return INSTR_TYPE_INNER;
    }

    public String getUnrecordedCreationText(Object object)
    {
        return "<no creation info available>";
    }

    protected void recordPayload(InterceptorContext context, BasePayloadInfo payload)
    {
        // A default type of -1 means that a description unknown to the meta data gets no event,
        // only the payload entry.
        recordPayload(context, payload, -1);
    }

    /**
     * Hook for subclasses; returning false routes the payload to the hotspot-only list instead of
     * annotating it. The default annotates every type.
     */
    protected boolean isAnnotatePayload(int payloadType)
    {
        return true;
    }

    protected void recordPayload(InterceptorContext context, BasePayloadInfo payload, int defaultPayloadType)
    {
        if (payload != null)
        {
            boolean defaulted = false;

            // The meta data returns -1 when the description is not registered. In that case the
            // default type is used, and defaulted records that no match was found.
            int payloadType = metaData.getType(payload.getDescription());
            if (payloadType == -1)
            {
                payloadType = defaultPayloadType;
                defaulted = true;
            }

            // Time is calculated before the payload is handed to the context, so both the
            // annotation and the event see the final value.
            payload.calculateTime();

            // The context is cast to ProbeContextImpl for the hotspot-only branch, so that branch
            // needs that implementation.
            if (isAnnotatePayload(payloadType))
            {
                context.addPayloadInfo(payload);
            }
            else
            {
                ((ProbeContextImpl)context).addHotspotOnlyPayload(payload);
            }

            // Only non-negative types create an event. For example, an unknown description with
            // the default -1 adds the payload but skips this block.
            if (payloadType > -1)
            {
                // The event is created through contextImpl, which setContext supplied, and not
                // through the context passed in.
                BaseProbeEvent probeEvent = (BaseProbeEvent)contextImpl.createCustomEvent(payload, payloadType, null);

                // The description is shortened only for a real match, because it drops as many
                // leading characters as the operation name has. For example, operation name
                // "SELECT" and description "SELECT id" leave " id".
                if (((ProbeContextImpl)context).isEventRecording() && metaData.isFormatPayloadOperation() && !defaulted)
                {
                    String shortenedDescription = payload.getDescription();
                    String operationName = metaData.getOperationName(payloadType);
                    shortenedDescription = shortenedDescription.substring(operationName.length());
                    probeEvent.description(shortenedDescription);
                }

                context.addEvent(probeEvent);
            }
        }
    }

}
