/* Stands in for the installer API's Util (install4j): the operating system, from os.name. */
package com.install4j.api;

public class Util {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }
}
