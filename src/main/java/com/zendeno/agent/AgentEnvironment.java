package com.zendeno.agent;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the agent is installed and what it runs on. The agent base dir is the directory of the
 * agent's jar; the native libraries lie in its subdirectory named by the platform descriptor.
 */
public class AgentEnvironment
{
    /**
     * Computed once, on the first call of getAgentBaseDir, under the class lock.
     */
    private static File agentBaseDir;

    /**
     * Set while a recording that an action started runs.
     */
    private static volatile boolean activeJFalcon;

    public static String getLibraryFileName(String libraryName)
    {
        // For example "foo" maps to "libfoo.so" on Linux and "foo.dll" on Windows.
        return System.mapLibraryName(libraryName);
    }

    /**
     * The parent of the code source location, which is the directory holding the agent's jar. A
     * URI syntax error becomes an IllegalStateException that carries only its message.
     */
    public static synchronized File getAgentBaseDir()
    {
        if (agentBaseDir == null)
        {
            try
            {
                agentBaseDir = new File(AgentEnvironment.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI()).getParentFile();
            } catch (URISyntaxException e)
            {
                throw new IllegalStateException(e.getMessage());
            }
        }
        return agentBaseDir;
    }

    /**
     * "linux", "macos", "windows" or the first word of another os.name, in lower case.
     */
    public static String getOSDescriptor()
    {
        // For example "Mac OS X" gives "macos", "Windows 10" gives "windows" and "Linux" gives
        // "linux".
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("mac"))
        {
            return "macos";
        }
        return osName.split(" ")[0];
    }

    public static boolean isWindows()
    {
        return getOSDescriptor().equals("windows");
    }

    /**
     * For example "linux-amd64".
     */
    public static String getPlatformDescriptor()
    {
        return getOSDescriptor() + "-" + System.getProperty("os.arch");
    }

    /**
     * While a triggered recording runs, the thresholds are not checked, so that it does not
     * trigger itself again.
     */
    public static boolean isActiveJFalcon()
    {
        return activeJFalcon;
    }

    /**
     * Whether call trees are recorded for the frontend or into a snapshot.
     */
    public static boolean isJFalconRecording()
    {
        return InstrumentationCallee.currentJFalconRecording;
    }

    public static void setActiveJFalcon(boolean active)
    {
        activeJFalcon = active;
    }
}
