package com.zendeno.core.model.options;

/**
 * A snapshot that a view's data comes from.
 */
public interface Snapshot {
}
