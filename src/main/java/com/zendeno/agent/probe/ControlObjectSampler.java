package com.zendeno.agent.probe;

/**
 * Samples the states of the open control objects of the probes, in the time of the telemetry
 * ticks (ms since the first sample). It waits until sampling has started; an interrupt wakes it.
 */
class ControlObjectSampler extends Thread
{
    private static final long INTERVAL = 100;

    /**
     * Volatile, so that a round started after setProbes sees the new array; each round reads it
     * once.
     */
    private volatile Object[] probes = new Object[0];

    ControlObjectSampler(Object unused)
    {
        super("_zendeno_control_object_sampler");
        setDaemon(true);
    }

    void setProbes(Object[] probes)
    {
        this.probes = probes;
    }

    public void run()
    {
        while (true)
        {
            try
            {
                long startTime = AnnotationHandler.startTime;
                // -1 means that sampling has not started.
                if (startTime != -1)
                {
                    Object[] current = probes;
                    long time = System.currentTimeMillis() - startTime;
                    for (int i = 0; i < current.length; i++)
                    {
                        ((ProbeContextImpl) current[i]).doControlObjectSampling(time);
                    }
                }
                // Before the start the thread sleeps until an interrupt; the loop never ends, and
                // the thread, as a daemon, does not keep the JVM alive.
                Thread.sleep(startTime == -1 ? Long.MAX_VALUE : INTERVAL);
            } catch (InterruptedException e)
            {
                // woken for new probes or a new start time
            }
        }
    }
}
