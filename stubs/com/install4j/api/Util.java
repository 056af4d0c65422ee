/* Stands in for the installer API's Util (install4j): the operating system, from os.name, and the installer's window. */
package com.install4j.api;

import java.awt.Window;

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

    /**
     * The installer's window, the parent of its screens: the last window that shows, or null.
     */
    public static Window getParentWindow() {
        Window parent = null;
        for (Window window : Window.getWindows()) {
            if (window.isShowing())
                parent = window;
        }
        return parent;
    }
}
