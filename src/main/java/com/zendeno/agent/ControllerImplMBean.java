package com.zendeno.agent;

/**
 * The management interface of the agent's controller.
 */
public interface ControllerImplMBean
{
    /**
     * Exposed over JMX as the read-only attribute CallTreeRecording.
     */
    boolean isCallTreeRecording();

    void startCallTreeRecording();

    void stopCallTreeRecording();
}
