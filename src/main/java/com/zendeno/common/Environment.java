/*
 * Reads os.name once into the lower-cased CURRENT instance, and isWindows and isMacOs test its
 * prefix, so "Mac OS X" counts as macOS.
 */
package com.zendeno.common;

/**
 * The operating system the profiler runs on.
 */
public class Environment {
    public static final Environment CURRENT = new Environment(System.getProperty("os.name"));

    private final String osName;

    private Environment(String osName) {
        this.osName = osName.toLowerCase();
    }

    public boolean isWindows() {
        return osName.startsWith("windows");
    }

    public boolean isMacOs() {
        return osName.startsWith("mac");
    }
}
