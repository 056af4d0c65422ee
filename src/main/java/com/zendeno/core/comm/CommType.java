package com.zendeno.core.comm;

/**
 * The call trees that the frontend requests from a live agent.
 */
public enum CommType {
    /**
     * In AgentCommunication.request only this type goes without parameters.
     */
    INDEPENDENT_CPU_TREE,
    PAYLOAD_CALLTREE_UPDATE,
    ALLOCATION_UPDATE
}
