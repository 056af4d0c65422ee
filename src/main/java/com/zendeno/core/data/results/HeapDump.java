package com.zendeno.core.data.results;

/**
 * A heap dump of a session.
 */
public interface HeapDump {
    long getHeapDumpId();
}
