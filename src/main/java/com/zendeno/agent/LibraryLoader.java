/*
 * Loads a native library by trying each directory of a path-separated search list in turn and
 * stopping at the first one where System.load succeeds. When the list has no entries, or the last
 * entry fails, loadFallback tries the JVM library path through System.loadLibrary and then a
 * platform-named subdirectory of the agent base directory. An UnsatisfiedLinkError is thrown only
 * when that base-directory load itself fails.
 */
package com.zendeno.agent;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Helper class to load a library.
 */
public class LibraryLoader
{
    public final static String LIBRARY_NAME_JVMPI = "zendeno";
    public final static String LIBRARY_NAME_JVMTI = "jprofilerti";

    public static void loadLibrary(String libraryName, String librarySearchPath)
    {

        //
        // Platform-specific part of library name
        //
        final String libName = AgentEnvironment.getLibraryFileName(libraryName);

        // StringTokenizer skips empty segments, so with the Unix separator "a::b" yields only "a"
        // and "b", and an empty string yields no tokens at all.
        StringTokenizer st = new StringTokenizer(librarySearchPath, File.pathSeparator);
        if (!st.hasMoreTokens())
        {
            loadFallback(libraryName, libName);
        }
        while (st.hasMoreTokens())
        {
            try
            {
                // Each candidate is directory plus separator plus the platform file name, so the
                // token "a" gives "a" + File.separator + libName.
                String fileName = st.nextToken() + File.separator + libName;
                File file = new File(fileName);
                System.load(file.getAbsolutePath());
                // Stops at the first directory that loads, so later directories and the fallbacks
                // are never tried.
                break;
            }
            catch (UnsatisfiedLinkError e)
            {
                // The fallbacks run only after the last token fails. An empty search path has no
                // tokens, so the fallbacks run before the loop instead.
                if (!st.hasMoreTokens())
                {
                    loadFallback(libraryName, libName);
                }
            }
        }
    }

    /**
     * Tries the JVM library path first and the agent base directory second; a null base directory
     * makes the second step a no-op.
     */
    private static void loadFallback(String libraryName, String libName)
    {
        try
        {
            System.loadLibrary(libraryName);
        }
        catch (UnsatisfiedLinkError e2)
        {
            try
            {
                File agentBaseDir = AgentEnvironment.getAgentBaseDir();
                if (agentBaseDir != null)
                {
                    String fileName = agentBaseDir + File.separator + AgentEnvironment.getPlatformDescriptor()
                            + File.separator + libName;
                    File file = new File(fileName);
                    System.load(file.getAbsolutePath());
                }
            }
            catch (UnsatisfiedLinkError e3)
            {
                //
                // If all fails, give up
                //
                throw new UnsatisfiedLinkError("Could not find " + libName + " in the native library path.");
            }
        }
    }


}
