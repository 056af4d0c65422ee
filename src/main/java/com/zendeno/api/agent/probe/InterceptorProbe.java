package com.zendeno.api.agent.probe;

/**
 * A probe that the agent calls at the entry and the exits of the methods it intercepts. Class names
 * are internal names ("java/lang/Thread"), signatures method descriptors.
 */
public interface InterceptorProbe extends Probe
{
    InterceptionMethod[] getInterceptionMethods();

    /**
     * Called with the arguments before the body runs; any Throwable may be thrown, so
     * implementations need not wrap checked exceptions.
     */
    void interceptionEnter(InterceptorContext context, Object object, Class<?> declaringClass, String className,
        String methodName, String methodSignature, Object[] parameters) throws Throwable;

    /**
     * Called on a normal return with its value; an exit by exception goes to
     * interceptionExceptionExit instead.
     */
    void interceptionExit(InterceptorContext context, Object object, Class<?> declaringClass, String className,
        String methodName, String methodSignature, Object returnValue) throws Throwable;

    void interceptionExceptionExit(InterceptorContext context, Object object, Class<?> declaringClass, String className,
        String methodName, String methodSignature, Throwable throwable) throws Throwable;
}
