package com.zendeno.common;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Finds the profiler's installation: the jar that holds the agent, the command line tools and the
 * helper service.
 */
public class ProfilerSetup {
    private static File profilerJar;

    /**
     * Must run before getProfilerJar, which returns null until then. The location goes through a
     * URI so that escaped characters, such as spaces, are decoded in the path.
     */
    public static void initialize() {
        try {
            profilerJar = new File(ProfilerSetup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The jar, or the class directory when the profiler runs from its build output.
     */
    public static File getProfilerJar() {
        return profilerJar;
    }
}
