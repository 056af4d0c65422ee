package com.zendeno.api.agent.probe;

/**
 * A method that a probe intercepts: its class, its name and its signature.
 */
public class InterceptionMethod
{
    protected final String className;
    protected final String methodName;
    protected final String signature;

    public InterceptionMethod(String className, String methodName, String signature)
    {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }
}
