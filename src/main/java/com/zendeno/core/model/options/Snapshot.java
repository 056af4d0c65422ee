package com.zendeno.core.model.options;

/**
 * The snapshot that a view's data comes from.
 */
public interface Snapshot {
}
