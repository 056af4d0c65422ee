/* Stands in for the installer API's JVMSelector (install4j): the JVM that the installed launchers prefer. */
package com.install4j.api;

public class JVMSelector {
    private static String preferredJVM;

    public static void setPreferredJVM(String javaHome) {
        preferredJVM = javaHome;
    }

    public static String getPreferredJVM() {
        return preferredJVM;
    }
}
