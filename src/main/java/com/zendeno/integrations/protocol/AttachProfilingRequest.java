package com.zendeno.integrations.protocol;

import java.io.File;

/**
 * A profiling request having an additional process id
 * added for attaching to running applications.
 */

public class AttachProfilingRequest extends AbstractProfilingRequest {

    private static final long serialVersionUID = -1722638881984622213L;


    /**
     * The process id is passed unchanged to the base constructor along with the other four values.
     */
    public AttachProfilingRequest(boolean sharedMode,
	String osSpecificProperties,
	File[] classpathEntries,
	File[] sourcepathEntries,
	String processId) {
        super(sharedMode, osSpecificProperties, classpathEntries, sourcepathEntries, processId);
    }

}
