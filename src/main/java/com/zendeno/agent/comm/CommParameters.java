package com.zendeno.agent.comm;

/**
 * The parameters of a request to the agent.
 */
public interface CommParameters {
}
