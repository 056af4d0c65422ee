/*
 * Carries the common part of a profiling request as a serializable object: shared mode,
 * OS-specific properties, class and source path entries, and a process id. The fields are final
 * and set only by subclasses through the constructor.
 */
package com.zendeno.integrations.protocol;

import java.io.File;
import java.io.Serializable;

/**
 * What the IDE asks the profiler's GUI to profile, sent over the Connector's socket.
 */
public abstract class AbstractProfilingRequest implements Serializable {

    /**
     * Fixed so that sender and receiver agree on the class version; a different value on either
     * side makes deserialization fail.
     */
    private static final long serialVersionUID = 4184216412349046133L;

    private final boolean sharedMode;
    private final String osSpecificProperties;
    /**
     * The arrays are kept as passed in, not copied.
     */
    private final File[] classpathEntries;
    private final File[] sourcepathEntries;
    private final String processId;

    protected AbstractProfilingRequest(boolean sharedMode, String osSpecificProperties, File[] classpathEntries,
                                       File[] sourcepathEntries, String processId) {
        this.sharedMode = sharedMode;
        this.osSpecificProperties = osSpecificProperties;
        this.classpathEntries = classpathEntries;
        this.sourcepathEntries = sourcepathEntries;
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }
}
