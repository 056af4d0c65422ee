package com.zendeno.attach;

/**
 * Receives the progress messages of attaching to a JVM.
 */
public interface MessageSink {
    /**
     * Each call carries one message; the sink decides where it is shown.
     */
    void logMessage(String message);
}
