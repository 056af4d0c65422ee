package com.zendeno.agent.probe.h;

/**
 * Receives the enter, exit and exception events of the methods that PM7Callee is called from.
 */
public interface a
{
    /**
     * The same methodId comes with the enter and with its exit or exception.
     */
    void methodEnter(Class probeClass, b context, Object target, Object[] arguments, int methodId) throws Throwable;

    void methodExit(Object result, Class probeClass, b context, int methodId) throws Throwable;

    void methodException(Throwable thrown, Class probeClass, b context, int methodId) throws Throwable;

    void handleThrowable(Throwable t) throws Throwable;
}
