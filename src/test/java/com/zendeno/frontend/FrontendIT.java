/*
 * Records a snapshot with the agent and starts the GUI on it. On the event dispatch thread it
 * checks the window title and the tabs of view groups, then closes the window and expects the
 * settings file to be written. window() is also used by the other GUI tests to find the open
 * profiler window.
 */
package com.zendeno.frontend;

import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTabbedPane;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FrontendIT {
    @TempDir
    File dir;

    @Test
    void opensTheSnapshotThatTheAgentRecorded() throws Exception {
        File snapshot = Snapshots.record(dir, "com.zendeno.testing.AgentIT$Recording", "recordCallTree=true\n");
        File settings = new File(System.getProperty("user.home"), ".zendeno/frontend.xml");
        // Deleted first, so the final check proves that this run wrote the file.
        settings.delete();
        FrontendApplication.main(new String[] {snapshot.getPath()});
        EventQueue.invokeAndWait(() -> {
            ProfilerWindow window = window();
            assertEquals(snapshot.getName() + " - ZendeNo", window.getTitle());
            JTabbedPane groups = (JTabbedPane) window.getContentPane().getComponent(0);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < groups.getTabCount(); i++)
                names.add(groups.getTitleAt(i));
            assertEquals(List.of("Memory", "CPU", "Threads", "Probes"), names);
            window.dispose();
        });
        // the settings are saved once the window has closed
        EventQueue.invokeAndWait(() -> { });
        assertEquals(true, settings.isFile());
    }

    static ProfilerWindow window() {
        for (Frame frame : Frame.getFrames()) {
            // getFrames can still list frames that earlier tests disposed; isDisplayable skips
            // them.
            if (frame instanceof ProfilerWindow && frame.isDisplayable())
                return (ProfilerWindow) frame;
        }
        throw new AssertionError("no window");
    }
}
