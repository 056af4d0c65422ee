package com.zendeno.integrations.protocol;

/**
 * Handler interface for canceled operations.
 */
public interface CancelHandler {
    /**
     * Called when an operation has been canceled.
     */
    void canceled(String caption);
}
