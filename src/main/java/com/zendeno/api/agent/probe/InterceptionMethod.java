package com.zendeno.api.agent.probe;

/**
 * A method that a probe intercepts: its class (an internal name such as "java/lang/Thread", null for
 * every class that declares the method), its name and its signature.
 */
public class InterceptionMethod
{
    protected String className;
    protected String methodName;
    protected String signature;

    /**
     * A null className matches the method in every declaring class; the fields are protected, so
     * subclasses can still change them.
     */
    public InterceptionMethod(String className, String methodName, String signature)
    {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    /**
     * The method in every class that declares it.
     */
    public InterceptionMethod(String methodName, String signature)
    {
        this(null, methodName, signature);
    }

    public String getClassName()
    {
        return className;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String getSignature()
    {
        return signature;
    }
}
