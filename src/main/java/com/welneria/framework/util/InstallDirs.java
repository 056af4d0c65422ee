package com.welneria.framework.util;

import com.zendeno.agent.AgentEnvironment;

import java.io.File;

/**
 * The directories of the installation.
 */
public class InstallDirs {
    /** The native libraries of this platform, beside the profiler's jar. */
    public static final File nativeLibDir = new File(AgentEnvironment.getAgentBaseDir(), AgentEnvironment.getPlatformDescriptor());
}
