/* Stands in for the installer API's SystemInfo (install4j): the machine's physical memory. */
package com.install4j.api;

import java.lang.management.ManagementFactory;

public class SystemInfo {
    /**
     * The physical memory in bytes.
     */
    public static long getPhysicalMemory() {
        return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    }
}
