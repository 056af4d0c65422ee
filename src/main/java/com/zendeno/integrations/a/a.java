package com.zendeno.integrations.a;

import com.zendeno.common.Environment;

/**
 * The platform checks of the IDE integration.
 */
public class a {
    /** Windows */
    public static boolean h() {
        return Environment.CURRENT.isWindows();
    }

    /** macOS */
    public static boolean j() {
        return Environment.CURRENT.isMacOs();
    }
}
