package com.zendeno.agent;

/**
 * Constants of the agent.
 */
public interface AgentConstants
{
    /**
     * Seconds after the sampler's start at which the controller MBean is registered, so that an
     * application can set up its MBean server first.
     */
    public static final int MBEAN_DELAY = 5;

    /**
     * The port of the agent's communication.
     */
    public static final int DEFAULT_PORT = 8849;
}
