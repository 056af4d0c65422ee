package com.zendeno.agent.triggers;

import com.zendeno.agent.java.trigger.CpuTrigger;
import com.zendeno.agent.java.trigger.HeapTrigger;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the CPU and heap triggers of the recording settings with each sample.
 */
public class ThresholdManager
{
    /**
     * Replaced as a whole, never changed in place, so check can read it without locking.
     */
    private static volatile List triggers = new ArrayList();

    /**
     * Takes the triggers of the recording settings; the others than CPU and heap triggers are not
     * checked here.
     */
    public static void setTriggers(List runtimeTriggers)
    {
        // Copied, so later changes to the caller's list do not reach check.
        triggers = new ArrayList(runtimeTriggers);
    }

    /**
     * @param heapPercent used heap in percent of the maximum, -1 if unknown
     * @param cpuPercent  process CPU load in percent, -1 if unknown
     */
    public static void check(int heapPercent, int cpuPercent)
    {
        // Read once, so a setTriggers during the loop does not switch lists midway.
        List current = triggers;
        for (int i = 0; i < current.size(); i++)
        {
            Object trigger = current.get(i);
            if (trigger instanceof CpuTrigger)
            {
                ((CpuTrigger) trigger).check(cpuPercent);
            } else if (trigger instanceof HeapTrigger)
            {
                ((HeapTrigger) trigger).check(heapPercent);
            }
        }
    }
}
