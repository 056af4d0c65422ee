/*
 * Fetches the JVM list from a helper service on a local port and merges it into the caller's list.
 * If the connection is refused, Windows starts the helper through an elevated PowerShell
 * Start-Process and polls until the helper accepts, while other systems fail at once. The helper
 * sends one serialized List of JvmInfo, which is read before the socket is closed.
 */
package com.zendeno.attach;

import com.zendeno.common.Environment;
import com.zendeno.common.ProfilerSetup;
import com.zendeno.core.comm.internal.LocalPorts;
import com.zendeno.elevation.ElevationDenied;
import com.zendeno.elevation.ElevationFailure;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The client of the helper service, which runs with administrator rights and so sees the JVMs
 * that run as services.
 */
public class ServiceHelper {
    private static final String HELPER_CLASS = "com.zendeno.frontend.elevation.HelperService";
    private static final int START_TIMEOUT_MILLIS = 20000;

    /**
     * Adds the JVMs that the helper service sees and that are not in the list yet. On Windows, a
     * helper that is not running is started with elevation.
     */
    public static void addServiceJvms(List<JvmInfo> jvms) throws IOException, ElevationFailure, ElevationDenied {
        Socket socket;
        try {
            socket = connect();
        } catch (ConnectException e) {
            // Only a refused connection leads here; any other IOException from connect goes to the
            // caller.
            startElevatedHelper();
            socket = connectWhenStarted();
        }
        List<JvmInfo> serviceJvms;
        try {
            serviceJvms = (List<JvmInfo>) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            // The socket is closed whether reading succeeds or fails.
            socket.close();
        }
        // The set is seeded with the ids already listed, so add returns false for them. A service
        // JVM whose id is already present is skipped, and an id repeated in the helper's list is
        // added once.
        Set<String> ids = new HashSet<String>();
        for (JvmInfo info : jvms) {
            ids.add(info.getId());
        }
        for (JvmInfo info : serviceJvms) {
            if (ids.add(info.getId())) {
                jvms.add(info);
            }
        }
    }

    private static Socket connect() throws IOException {
        return new Socket(InetAddress.getByName("127.0.0.1"), LocalPorts.getHelperPort());
    }

    private static Socket connectWhenStarted() throws IOException, ElevationFailure {
        // Retries every 200 ms for up to 20 seconds after the launch; the deadline is checked only
        // after a failed attempt, so at least one attempt is always made.
        long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        while (true) {
            try {
                return connect();
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw new ElevationFailure("The helper service did not start.");
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new ElevationFailure("Interrupted while waiting for the helper service.");
                }
            }
        }
    }

    private static void startElevatedHelper() throws IOException, ElevationDenied, ElevationFailure {
        if (!Environment.CURRENT.isWindows()) {
            throw new ElevationFailure("The helper service is not running.");
        }
        ProfilerSetup.initialize();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "javaw.exe";
        // Start-Process with -Verb RunAs asks for administrator rights, and a non-zero exit of
        // PowerShell is taken as the elevation being refused.
        Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                "Start-Process -Verb RunAs -FilePath '" + java + "' -ArgumentList '-cp','\"" + ProfilerSetup.getProfilerJar() + "\"','" + HELPER_CLASS + "'")
                .inheritIO().start();
        try {
            if (process.waitFor() != 0) {
                throw new ElevationDenied("The helper service was not allowed to run as Administrator.");
            }
        } catch (InterruptedException e) {
            throw new ElevationFailure("Interrupted while starting the helper service.");
        }
    }
}
