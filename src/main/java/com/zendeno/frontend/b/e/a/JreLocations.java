/*
 * Lists directories where JREs are commonly installed on Linux, macOS and Windows.
 */
package com.zendeno.frontend.b.e.a;

/**
 * Where JREs are installed.
 */
public interface JreLocations {
    String[] COMMON_LOCATIONS = {"/usr/lib/jvm", "/usr/java", "/opt", "/Library/Java/JavaVirtualMachines",
            "/System/Library/Java/JavaVirtualMachines", "C:\\Program Files\\Java", "C:\\Program Files (x86)\\Java"};
}
