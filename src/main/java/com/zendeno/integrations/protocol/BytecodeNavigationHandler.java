package com.zendeno.integrations.protocol;

/**
 * Handler interface for performing IDE navigation requests with bytecode content.
 */
public interface BytecodeNavigationHandler {
    /**
     * Navigate to the bytecode described by the navigation request.
     */
    boolean navigateToBytecode(NavigationRequest navigationRequest);
}
