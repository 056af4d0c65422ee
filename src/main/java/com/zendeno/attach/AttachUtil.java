package com.zendeno.attach;

/**
 * Access to the JDK's attach API, through which local JVMs are listed and the agent is loaded.
 */
public class AttachUtil {

    /**
     * The directory below which JVMs keep their hsperfdata_&lt;user&gt; directories.
     */
    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    /**
     * Fails when this JVM has no attach API, as in a runtime without the jdk.attach module.
     */
    public static void initialize() throws AttachException {
        // Only the boot layer is checked; without jdk.attach the com.sun.tools.attach classes
        // cannot be loaded.
        if (!ModuleLayer.boot().findModule("jdk.attach").isPresent()) {
            throw new AttachException("Attach API not available",
                    "The module jdk.attach is missing. Please run this tool with a JDK.");
        }
    }

    /**
     * The title is a short heading and the message the details, as initialize shows.
     */
    public static class AttachException extends Exception {
        private final String title;

        public AttachException(String title, String message) {
            super(message);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
