/*
 * Wraps a snapshot file so comparisons can open it as a session and list it by its file name in
 * their selectors.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.config.LoadMode;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;

import java.io.File;
import java.util.TimeZone;

/**
 * A snapshot file that comparisons can compare.
 */
public class SnapshotEntry {
    private final File file;

    public SnapshotEntry(File file) {
        this.file = file;
    }

    public SnapshotSession open(int flags) throws SnapshotException {
        // Only the flags vary between calls; the time zone passed is the id of the JVM's default
        // zone at the moment of opening.
        return SnapshotSession.open(file, flags, null, false, LoadMode.NONE, null, TimeZone.getDefault().getID(), null);
    }

    @Override
    public String toString() {
        return file.getName();
    }
}
