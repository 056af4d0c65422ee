package com.zendeno.agent.java;

import com.zendeno.attach.JvmInfo;

/**
 * Makes the agent known to the profiler's tools, which read the system properties of local JVMs.
 */
public class RegistrationClient
{
    public static void register(int port)
    {
        // The tools find the agent's port under this property.
        System.setProperty(JvmInfo.PORT_PROPERTY, String.valueOf(port));
    }

    public static void terminate()
    {
        // Without the property the tools no longer find the agent.
        System.clearProperty(JvmInfo.PORT_PROPERTY);
    }
}
