package com.zendeno.frontend;

import com.welneria.framework.gui.laf.LookAndFeelManager;
import com.zendeno.a.g_2;
import com.zendeno.common.ProfilerSetup;
import com.zendeno.integrations.protocol.Connector;

import java.awt.EventQueue;
import java.io.File;

/**
 * The profiler's application.
 */
public class FrontendApplication {

    /**
     * Opens the main window, with the snapshot file given as the argument, or, with -connect PORT,
     * for the IDE whose Connector listens on that port.
     */
    public static void main(String[] args) throws Exception {
        ProfilerSetup.initialize();
        FrontendSettings settings = FrontendSettings.load();
        // The window is built on the event dispatch thread, and main waits until the file or
        // connection has been started.
        EventQueue.invokeAndWait(() -> {
            LookAndFeelManager.applyLookAndFeel(settings, false);
            ProfilerWindow window = new ProfilerWindow(settings);
            window.setVisible(true);
            // -connect counts only with a port after it. A lone "-connect" is opened as a file
            // name, and a port that is not a number throws NumberFormatException.
            if (args.length > 1 && args[0].equals(Connector.CONNECT_PARAMETER))
                window.connectIde(Integer.parseInt(args[1]));
            else if (args.length > 0)
                window.openFile(new File(args[0]));
        });
    }

    /**
     * Sets up a process of the profiler that shows no window, such as the helper service.
     */
    public static void setUpHeadless() {
        // Must be set before any AWT class reads it, so before initialize.
        System.setProperty("java.awt.headless", "true");
        ProfilerSetup.initialize();
    }

    /**
     * Sets up the profiler inside the installer: reads the configuration, the sessions and the licence.
     */
    public static void G() {
        ProfilerSetup.initialize();
        g_2.b();
    }
}
