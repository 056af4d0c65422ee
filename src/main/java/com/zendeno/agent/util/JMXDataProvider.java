/*
 * Samples JVM telemetry through the platform management beans. init() selects the memory pools,
 * the collectors that report a collection time, and process CPU time when the com.sun.management
 * bean supports it, adding one description per value. getData() returns an int array in that same
 * order: two values per pool, one per collector, then CPU. So init, directly or through
 * getDescriptions, must run first. Collector and CPU values are rates since the previous getData
 * call, so the first call yields zeros for them.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.Sampler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JMXDataProvider implements Sampler.ManagementDataProvider
{
    private List memoryPoolMXBeans;
    private List garbageCollectorMXBeans;
    private OperatingSystemMXBean sunOperatingSystemMXBean;
    /**
     * One slot per retained collector, indexed like garbageCollectorMXBeans; sized at the end of
     * init, after collectors without a time are removed.
     */
    private long[] lastGcTimes;
    private long lastCpuTime;
    /**
     * Time of the previous getData call in ms; 0 means no sample yet.
     */
    private long lastDataTime;

    /**
     * Last CPU load in whole percent; -1 until a CPU sample is taken.
     */
    private int lastCpuLoad = -1;

    private MemoryPoolMXBean permGenMxBean;
    /**
     * Set after the first scan even when no pool matched, so the pools are scanned only once.
     */
    private boolean checkedBeans = false;

    private List descriptions;

    public long getAvailablePermGen() {
        if (!checkedBeans) {
            List mxBeans = ManagementFactory.getMemoryPoolMXBeans();
            for (Iterator iterator = mxBeans.iterator(); iterator.hasNext();) {
                MemoryPoolMXBean mxBean = (MemoryPoolMXBean) iterator.next();
                String name = mxBean.getName();
                // Names containing shared, ro or RO are excluded; among the rest the pool with the
                // largest maximum wins.
                if (name.contains("Perm Gen") && !name.contains("shared") && !name.contains("ro") && 
                        !name.contains("RO") &&
                        (permGenMxBean == null || permGenMxBean.getUsage().getMax() < mxBean.getUsage().getMax())) {
                    permGenMxBean = mxBean;
                }
            }
            checkedBeans = true;
        }
        if (permGenMxBean == null) {
            return -1;
        }
        return permGenMxBean.getUsage().getMax() - permGenMxBean.getUsage().getUsed();
    }
    

    public int[] getData() {
        int[] data = new int[descriptions.size()];
        int index = 0;
        for (int i=0; i < memoryPoolMXBeans.size(); i++) {
            MemoryUsage memoryUsage = ((MemoryPoolMXBean) memoryPoolMXBeans.get(i)).getUsage();
            // Sizes are in KB, truncated to int; a null usage reports 0.
            data[index++] = (int) ((memoryUsage == null ? 0 : memoryUsage.getUsed()) / 1024);
            data[index++] = (int) ((memoryUsage == null ? 0 : memoryUsage.getCommitted()) / 1024);
        }
        long currentTime = System.currentTimeMillis();
        long timeDist = currentTime - lastDataTime;
        for (int i=0; i < garbageCollectorMXBeans.size(); i++) {
            long actGcTime = ((GarbageCollectorMXBean) garbageCollectorMXBeans.get(i)).getCollectionTime();
            if (lastDataTime == 0) {
                data[index++] = 0;
            } else {
                // GC share in hundredths of a percent: 50 ms of collection over 1000 ms gives 500,
                // i.e. 5.00%.
                data[index++] = (int) ((actGcTime - lastGcTimes[i]) * 10000 / timeDist);
            }
            lastGcTimes[i] = actGcTime;
        }

        if (sunOperatingSystemMXBean != null) {
            data[index++] = getCpuLoad(timeDist);
        }

        // Updated last, so getCpuLoad above still sees the previous sample time.
        lastDataTime = currentTime;

        return data;
    }

    /**
     * Called only after isInstance confirms the cast; a negative CPU time means the JVM does not
     * report it.
     */
    private boolean hasCpuLoad() {
        return ((com.sun.management.OperatingSystemMXBean)sunOperatingSystemMXBean).getProcessCpuTime() > -1;
    }

    private int getCpuLoad(long timeDist) {
        if (sunOperatingSystemMXBean != null) {
            com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) sunOperatingSystemMXBean;
            long actCpuTime = os.getProcessCpuTime();
            if (actCpuTime > -1) {
                int cpuLoad = 0;
                // Example: 500,000,000 ns of CPU over 1000 ms on 2 processors gives 5,000,000 /
                // 1000 / 2 = 2500, i.e. 25.00%, and lastCpuLoad 25.
                if (lastDataTime > 0) {
                    // cpu time is in nanoseconds
                    // return the cpu load normalized to 4 digits after the decimal point
                    cpuLoad = (int) ((actCpuTime - lastCpuTime) * 10000 / 1000000 / timeDist / os.getAvailableProcessors());
                }
                lastCpuTime = actCpuTime;
                lastCpuLoad = cpuLoad / 100;
                return cpuLoad;
            }
        }
        return -1;
    }

    public List getDescriptions() {
        if (descriptions == null) {
            init();
        }
        return descriptions;
    }

    public JMXDataProvider init() {
        descriptions = new ArrayList();


        memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (int i = 0; i < memoryPoolMXBeans.size(); i++) {
            MemoryPoolMXBean memoryPoolMXBean = (MemoryPoolMXBean) memoryPoolMXBeans.get(i);
            MemoryUsage memoryUsage = memoryPoolMXBean.getUsage();
            long maxSize = memoryUsage == null ? 0 : memoryUsage.getMax();
            // Each pool adds a used and a committed entry, in the order getData fills them; heap
            // pools use codes 1 and 2, other pools 4 and 5.
            if (memoryPoolMXBean.getType() == MemoryType.HEAP) {
                descriptions.add(new Sampler.TelemetryDescription(memoryPoolMXBean.getName(), 1, maxSize));
                descriptions.add(new Sampler.TelemetryDescription(memoryPoolMXBean.getName(), 2, maxSize));
            } else {
                descriptions.add(new Sampler.TelemetryDescription(memoryPoolMXBean.getName(), 4, maxSize));
                descriptions.add(new Sampler.TelemetryDescription(memoryPoolMXBean.getName(), 5, maxSize));
            }
        }

        garbageCollectorMXBeans = new ArrayList(ManagementFactory.getGarbageCollectorMXBeans());
        for (Iterator iterator = garbageCollectorMXBeans.iterator(); iterator.hasNext();) {
            GarbageCollectorMXBean garbageCollectorMXBean = (GarbageCollectorMXBean) iterator.next();
            // Collectors reporting -1 are dropped, so getData only works with defined times.
            if (garbageCollectorMXBean.getCollectionTime() == -1) {
                iterator.remove();
            } else {
                descriptions.add(new Sampler.TelemetryDescription(garbageCollectorMXBean.getName(), 8, -1));
            }
        }

        // If the com.sun class is missing, the bean stays unset and no CPU entry is added.
        try {
            Class osMXBeanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
            sunOperatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            if (!osMXBeanClass.isInstance(sunOperatingSystemMXBean) || !hasCpuLoad()) {
                sunOperatingSystemMXBean = null;
            } else {
                descriptions.add(new Sampler.TelemetryDescription("CPU usage", 7, -1));
            }
        } catch (ClassNotFoundException e) {
            // thrown if the class is not available
        }

        lastGcTimes = new long[garbageCollectorMXBeans.size()];

        return this;
    }

    public int getLastCpuLoad() {
        return lastCpuLoad;
    }
}
