package com.zendeno.agent;

/**
 * The agent's controller, registered as an MBean: it switches call tree recording. While the
 * public controller is disabled, it changes nothing.
 */
public class ControllerImpl implements ControllerImplMBean
{
    /**
     * When set, start and stop calls through the MBean do nothing, but the query still answers.
     */
    private static volatile boolean publicControllerDisabled;

    public static void setPublicControllerDisabled(boolean disabled)
    {
        publicControllerDisabled = disabled;
    }

    public boolean isCallTreeRecording()
    {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public void startCallTreeRecording()
    {
        setRecording(true);
    }

    public void stopCallTreeRecording()
    {
        setRecording(false);
    }

    private static void setRecording(boolean recording)
    {
        if (!publicControllerDisabled)
        {
            // Both flags switch together, so isJFalconRecording also reports a recording started
            // through the MBean.
            InstrumentationCallee.setJFalconRecording(recording);
            InstrumentationCallee.setCallTreeRecording(recording);
        }
    }
}
