package com.zendeno.testing;

import com.zendeno.agent.java.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Snapshots that the agent records in a child JVM, for the GUI's tests.
 */
public class Snapshots {
    /**
     * Runs the main class with the agent (config=dir, id=it, the Orders probe) and returns the
     * snapshot file that it saves.
     *
     * @param settings the recording settings of the VM
     */
    public static File record(File dir, String mainClass, String settings) throws Exception {
        Shop.configureOrders(dir, "");
        // The recording settings go to the encoded id's properties file, next to the probe
        // configuration.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(), settings);
        try (ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=it,port=0"),
                "-Djava.io.tmpdir=" + dir, "-Xmx64m", "-Djdk.attach.allowAttachSelf=true"), mainClass)) {
            String line = app.readUntil("ZendeNo> Saved ");
            // The path is the text after the last " in "; for example, "ZendeNo> Saved snapshot in
            // /t/s" gives /t/s.
            return new File(line.substring(line.lastIndexOf(" in ") + 4));
        }
    }
}
