package com.zendeno.integrations.protocol;

/**
 * Handler interface for exceptions reported by the framework.
 */
public interface ZendeNoErrorHandler {
    /**
     * Display exception in IDE.
     * @param caption Caption of the message
     * @param exception Caught exception
     */
    public void showError(String caption, Exception exception);
}
