/*
 * Checked exception for a snapshot file that fails validation, has no recognized format or cannot
 * be loaded.
 */
package com.zendeno.core.snapshot;

public class SnapshotException extends Exception {
    public SnapshotException(final String message) {
        super(message);
    }
    public SnapshotException(final String message, final Throwable e) {
        super(message, e);
    }

    public SnapshotException(final Throwable e) {
        super(e);
    }

}
