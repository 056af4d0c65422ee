/*
 * Callback for a non-null invoke result; any exception it throws reaches the invoke caller
 * unwrapped.
 */
package com.zendeno.agent.java;

public abstract interface JavaAgentManager$ReturnHandler
{
    public abstract void handleReturn(Object returnValue)
            throws Exception;
}
