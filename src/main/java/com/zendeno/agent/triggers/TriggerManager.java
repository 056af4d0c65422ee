package com.zendeno.agent.triggers;

import com.zendeno.agent.util.ClassLoadManager;
import com.zendeno.agent.util.Script;

/**
 * Creates the script objects of probes and triggers.
 */
public class TriggerManager
{
    private static final ClassLoadManager classLoadManager = new ClassLoadManager();

    /**
     * A new instance of the script class, loaded for the given class loader.
     */
    public static Script getAgentScript(String className, ClassLoader loader) throws Exception
    {
        // A new instance on each call, through the class's no-arg constructor; failures reach the
        // caller.
        return (Script) classLoadManager.getAgentScriptClass(className, loader).getDeclaredConstructor().newInstance();
    }
}
