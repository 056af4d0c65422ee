package com.welneria.framework.g;

import com.zendeno.common.Environment;

import java.io.File;

/**
 * Platform settings of the profiler's processes.
 */
public class PlatformSettings {

    /**
     * The temp directory of the whole machine: on Windows the system's, where JVMs that run as
     * services keep their performance data, elsewhere /tmp.
     */
    public static String getMachineTempDir() {
        String systemRoot = System.getenv("SystemRoot");
        // The separator test limits this to Windows, so a SystemRoot variable set elsewhere is
        // ignored.
        if (File.separatorChar == '\\' && systemRoot != null) {
            return systemRoot + "\\Temp";
        }
        return "/tmp";
    }

    /**
     * Makes dir the temp directory of this process, in which the JVMs are looked up.
     */
    public static void setTempDir(String dir) {
        // Affects only code that reads java.io.tmpdir after this call, so it must run before the
        // JVMs are looked up.
        System.setProperty("java.io.tmpdir", dir);
    }

    /**
     * Windows.
     */
    public static boolean isWindows() {
        return Environment.CURRENT.isWindows();
    }

    /**
     * macOS.
     */
    public static boolean isMacOs() {
        return Environment.CURRENT.isMacOs();
    }

    /**
     * Solaris, whose JVMs start in their 32-bit mode unless told -d64.
     */
    public static boolean isSolaris() {
        // os.name is always set by the JVM, so no null check is needed.
        return System.getProperty("os.name").startsWith("SunOS");
    }
}
