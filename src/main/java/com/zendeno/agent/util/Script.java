package com.zendeno.agent.util;

/**
 * A script class compiled from the user's configuration, which the agent loads from its script
 * directory.
 */
public interface Script
{
    /**
     * Exceptions the script throws pass to the caller.
     */
    Object evaluate(Object[] parameters) throws Exception;
}
