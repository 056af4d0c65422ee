package com.zendeno.api.agent.probe;

import java.util.Map;

/**
 * What a probe records into: payloads for the call tree and the hotspots, and events, some of them
 * on control objects that are opened and closed.
 */
public interface ProbeContext
{
    /**
     * Whether data is recorded right now; a probe can check this before building payloads or
     * events.
     */
    boolean isRecording();

    PayloadInfo createPayloadInfo(String description);

    void addPayloadInfo(PayloadInfo payloadInfo);

    /**
     * Open and close events bracket a control object's life and take the same control object.
     */
    ProbeEvent createOpenEvent(String description, Object controlObject);

    ProbeEvent createCloseEvent(String description, Object controlObject);

    ProbeEvent createCustomEvent(String description, int customType, Object controlObject);

    ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int customType, Object controlObject);

    /**
     * Events are created, then added; additionalData can be set in between because it returns the
     * event.
     */
    void addEvent(ProbeEvent probeEvent);

    void startCustomState(Object controlObject, int customState);

    /**
     * A map that the probe may use for its own state.
     */
    Map getMap();

    /**
     * A stack of payloads of the current thread.
     */
    void push(PayloadInfo payloadInfo);

    /**
     * @return the payload pushed last, null if the stack is empty
     */
    PayloadInfo pop();
}
