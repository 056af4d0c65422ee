package com.zendeno.api.platform.connection;

/**
 * A source of profiling data: a live agent or a snapshot.
 */
public interface Connection {
}
