package com.zendeno.agent;

/**
 * Keeps what threads wait for beyond monitors: the sleeping threads.
 */
public class LockManager
{
    /**
     * @param sleeping true when the thread starts to sleep, false when it wakes
     */
    public static void handleSleep(Thread thread, boolean sleeping)
    {
        // Uses the shared map, not the ThreadLocal, since the thread need not be the caller.
        InstrumentationCallee.getThreadManager(thread).sleeping = sleeping;
    }
}
