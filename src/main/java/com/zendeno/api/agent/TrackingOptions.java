/*
 * An immutable set of four flags, one for each hand-off kind: thread starts, executors, AWT and
 * SWT; the constructor fixes each flag and its getter reads it.
 */
package com.zendeno.api.agent;

/**
 * Across which hand-offs between threads call sites are tracked.
 */
public class TrackingOptions
{
    private final boolean threadStart;
    private final boolean executors;
    private final boolean awt;
    private final boolean swt;

    /**
     * The arguments come in the order of the fields: thread start, executors, AWT, SWT.
     */
    public TrackingOptions(boolean threadStart, boolean executors, boolean awt, boolean swt)
    {
        this.threadStart = threadStart;
        this.executors = executors;
        this.awt = awt;
        this.swt = swt;
    }

    public boolean isThreadStart()
    {
        return threadStart;
    }

    public boolean isExecutors()
    {
        return executors;
    }

    public boolean isAwt()
    {
        return awt;
    }

    public boolean isSwt()
    {
        return swt;
    }
}
