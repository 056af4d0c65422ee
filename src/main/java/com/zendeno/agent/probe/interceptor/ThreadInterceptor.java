package com.zendeno.agent.probe.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.LockManager;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

/**
 * This interceptor is currently used to
 * <ul>
 *     <li>Register sleep calls with the lock manager</li>
 *     <li>Register the entry and exit from the Eclipse SWT <code>sleep()</code> method,
 *      so the UI thread is shown as waiting while it sleeps.</li>
 *     <li>Register calls to <code>Thread.start()</code></li>
 *     <li>Pass a new thread name to the agent when a thread is renamed</li>
 * </ul>
 */
public class ThreadInterceptor extends AbstractInterceptorProbe
{
    /**
     * This is the internal slash-separated form, because it is compared with the className passed
     * to the callbacks.
     */
    public static final String SWT_DISPLAY_CLASS_NAME = "org/eclipse/swt/widgets/Display";

    public InterceptionMethod[] getInterceptionMethods()
    {
        // The calls are told apart below by class, receiver and method name. A native sleep is
        // not intercepted.
        return new InterceptionMethod [] {
            new InterceptionMethod (SWT_DISPLAY_CLASS_NAME, "sleep", "()Z"),
            new InterceptionMethod ("java/lang/Thread", "sleep", "(J)V"),
            new InterceptionMethod ("java/lang/Thread", "sleep", "(JI)V"),
            new InterceptionMethod ("java/lang/Thread", "start", "()V"),
            new InterceptionMethod ("java/lang/Thread", "setName", "(Ljava/lang/String;)V")
        };
    }


    public void interceptionEnter(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                               String methodDescription, Object[] argumentValues)
    {

        // This check must come first. Display.sleep is an instance method named "sleep", so it
        // would otherwise fall into the start/rename branch.
        if (className.equals(SWT_DISPLAY_CLASS_NAME))
        {
            // Overrides the displayed thread status with 2 until exit() resets it.
            Agent.setOverrideThreadStatus(2);
            LockManager.handleSleep(Thread.currentThread(), true);
        }
        else if (object == null)
        {
            if (methodName.equals("sleep"))
            {
                LockManager.handleSleep(Thread.currentThread(), true);
            }
        }
        else
        {
            if (methodName.equals("start"))
            {
                Agent.registerThreadStart(object);
            }
            else if (argumentValues.length == 1 && object instanceof Thread && argumentValues[0] instanceof String)
            {
                Agent.setThreadName((Thread) object, (String) argumentValues[0]);
            }
        }
    }


    public void interceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                              String methodDescription, Object retVal)
    {
        exit (object, className, methodName);
    }

    /**
     * Shared by normal and exceptional exit, so the status override and sleep state are undone
     * even when the method throws. Start and rename act only on entry and need nothing here.
     */
    private void exit (Object object, String className, String methodName)
    {
        if (className.equals(SWT_DISPLAY_CLASS_NAME))
        {
            Agent.resetOverrideThreadStatus();
            LockManager.handleSleep(Thread.currentThread(), false);
        }
        else if (object == null)
        {
            if (methodName.equals("sleep"))
            {
                LockManager.handleSleep(Thread.currentThread(), false);
            }
        }
    }


    public void interceptionExceptionExit(InterceptorContext context, Object object, Class implementingClass, String className, String methodName,
                              String methodDescription, Throwable t)
    {
        exit (object, className, methodName);
    }
}
