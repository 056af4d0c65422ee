/*
 * Runs a daemon thread that, about once a second, reads heap figures and the management provider's
 * telemetry values and passes them to native sampling code, then calls
 * AnnotationHandler.doSampling when native shouldSample agrees. The static initializer picks one
 * provider for all instances: a JMXDataProvider when the runtime reports version 1.5 or later and
 * java.lang.management loads, otherwise the empty provider. startConditional initializes the
 * native side and starts the thread only on success. run hands the provider's descriptions to
 * native code once before looping. Each loop also checks heap and CPU thresholds and, once,
 * registers the MBean after a delay.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.triggers.ThresholdManager;

import java.util.List;

/**
 * Samples telemetries
 */

public class Sampler extends Thread
{

    static
    {
        boolean useMBeans = false;
        // The version check is a string comparison, so "1.8.0" and "11" both compare above "1.5".
        if (System.getProperty("java.version").compareTo("1.5") >= 0)
        {
            useMBeans = true;
        }
        if (useMBeans)
        {
            try
            {
                // Loading the class by name checks that the management API is really present; any
                // failure, including a linkage error, falls back to the empty provider.
                Class.forName("java.lang.management.ManagementFactory");
            } catch (Throwable ex)
            {
                useMBeans = false;
            }
        }
        if (useMBeans)
        {
            managementDataProvider = new com.zendeno.agent.util.JMXDataProvider();
        } else
        {
            managementDataProvider = new EmptyDataProvider();
        }
    }

    private native void doSampling(long heapSize, long freeMemory, int[] threadInfo);

    private native boolean shouldSample();

    public native void initDescriptions(String[] telemetryNames, int[] telemetryGroups, long[] maxValues);

    private native boolean initNative();

    private static ManagementDataProvider managementDataProvider;

    /**
     * Creates the thread. startConditional() must be called.
     *
     * @param name the name of the thread
     */
    public Sampler(String name)
    {
        super(name);
        // Daemon, so the endless run loop does not keep the VM from exiting.
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
        setContextClassLoader(ClassLoader.getSystemClassLoader());
    }

    /**
     * Starts the thread if the native part was initialized correctly.
     *
     * @return <code>true</code> if the thread was started sucessfully
     */
    public boolean startConditional()
    {
        // On false the thread is never started and run never executes.
        boolean ok = initNative();
        if (ok)
        {
            start();
        }
        return ok;
    }

    /**
     * Loops forever, takes telemetry samples and calls the native sampling function.
     */
    public void run()
    {
        List telemetryDescriptions = managementDataProvider.getDescriptions();
        // With no descriptions, as from the empty provider, initDescriptions is skipped.
        if (telemetryDescriptions.size() > 0)
        {
            // The descriptions are split into three arrays that share an index, in list order.
            String[] names = new String[telemetryDescriptions.size()];
            int[] ids = new int[telemetryDescriptions.size()];
            long[] maxValues = new long[telemetryDescriptions.size()];
            for (int i = 0; i < telemetryDescriptions.size(); i++)
            {
                TelemetryDescription desc = (TelemetryDescription) telemetryDescriptions.get(i);
                names[i] = desc.name;
                ids[i] = desc.type;
                maxValues[i] = desc.max;
            }
            initDescriptions(names, ids, maxValues);
        }

        // Counts sleeps up to AgentConstants.MBEAN_DELAY for the one-time registration below.
        int mbeanDelay = 1;
        // Runtime.maxMemory exists only from 1.4 on, so on older runtimes heap usage stays -1.
        boolean canGetMaxHeap = System.getProperty("java.version").compareTo("1.4") >= 0;
        Runtime runtime = Runtime.getRuntime();
        while (true)
        {
            // Any failure in one sample is swallowed so the loop keeps running; the sleep has its
            // own try, so a failed sample still waits.
            try
            {
                int[] threadInfo = managementDataProvider.getData();
                long currentMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                if (!AgentEnvironment.isActiveJFalcon())
                {
                    int heapUsage = -1;
                    if (canGetMaxHeap)
                    {
                        long maxMemory = getMaxMemory(runtime);
                        // Long.MAX_VALUE means no heap limit, so no percentage is computed and -1
                        // is passed on.
                        if (maxMemory != Long.MAX_VALUE)
                        {
                            // The 100L makes the product long before the division. Example: total
                            // 200 MB, free 50 MB, max 400 MB gives 100 * 150 / 400 = 37 percent.
                            heapUsage = (int) ((100L * (currentMemory - freeMemory)) / maxMemory);
                        }
                    }
                    ThresholdManager.check(heapUsage, managementDataProvider.getLastCpuLoad());
                }
                doSampling(currentMemory, freeMemory, threadInfo);
                // The shouldSample check and the probe sampling run while holding the monitor of
                // the collector's telemetryTimes, so other code locking that object sees them as
                // one step.
                synchronized (AnnotationHandler.getJavaCollector().telemetryTimes)
                {
                    if (shouldSample())
                    {
                        AnnotationHandler.doSampling();
                    }
                }
            } catch (Throwable ex)
            {
            }
            try
            {
                Thread.sleep(1000);

                // register the MBean once after the configured delay
                if (mbeanDelay == AgentConstants.MBEAN_DELAY)
                {
                    // If registerMBean throws, mbeanDelay is not incremented and registration is
                    // retried after the next sleep. Example with a delay of 3: the first two
                    // sleeps raise the count to 2 and 3, the third registers and moves it to 4,
                    // after which neither branch matches again.
                    Agent.registerMBean();
                    mbeanDelay++;
                } else if (mbeanDelay < AgentConstants.MBEAN_DELAY)
                {
                    mbeanDelay++;
                }
            } catch (Throwable ex)
            {
            }
        }
    }

    /**
     * Get the available permanent generation memory
     */
    public static long getAvailablePermGen()
    {
        // Delegates to the provider chosen at class initialization; the empty provider gives -1.
        return managementDataProvider.getAvailablePermGen();
    }

    private long getMaxMemory(Runtime runtime)
    {
        return runtime.maxMemory();
    }

    /**
     * Source of the management telemetries: their descriptions, then one value per description
     * for each sample.
     */
    public interface ManagementDataProvider
    {
        /**
         * One value per description, in description order, for each sample; the empty provider
         * returns none.
         */
        int[] getData();

        /**
         * @return the process CPU load of the last sample in whole percent, or -1
         */
        int getLastCpuLoad();

        long getAvailablePermGen();

        List getDescriptions();
    }

    /**
     * A telemetry's name, its group and its maximum value (-1 for none).
     */
    public static class TelemetryDescription
    {
        public final String name;
        public final int type;
        public final long max;

        public TelemetryDescription(String name, int type, long max)
        {
            this.name = name;
            this.type = type;
            this.max = max;
        }
    }

    /**
     * Used where the management classes are missing: no telemetries and no CPU load.
     */
    private static class EmptyDataProvider implements ManagementDataProvider
    {
        public int[] getData()
        {
            return new int[0];
        }

        public int getLastCpuLoad()
        {
            return -1;
        }

        public long getAvailablePermGen()
        {
            return -1;
        }

        public List getDescriptions()
        {
            // A new empty list each call, so run skips initDescriptions.
            return new java.util.ArrayList();
        }
    }
}
