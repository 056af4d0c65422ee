package com.zendeno.integrations.a;

import com.zendeno.common.Environment;

/**
 * The platform checks of the IDE integration.
 */
public class PlatformChecks {
    /** Windows */
    public static boolean isWindows() {
        // Both checks read the same current environment as the rest of the program.
        return Environment.CURRENT.isWindows();
    }

    /** macOS */
    public static boolean isMacOs() {
        return Environment.CURRENT.isMacOs();
    }
}
