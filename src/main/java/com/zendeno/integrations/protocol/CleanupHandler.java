/*
 * Declares a callback that is run once when the connector cleans up.
 */
package com.zendeno.integrations.protocol;

public interface CleanupHandler {
    void cleanup();
}
