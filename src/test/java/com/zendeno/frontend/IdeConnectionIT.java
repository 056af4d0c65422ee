/*
 * Runs the IDE side through a Connector whose executable is a shell script, and the GUI through
 * FrontendApplication with -connect. attach sends an attach request, waits for the script to leave
 * the port in a file, moves user.home to the temporary directory, starts the GUI on that port and
 * returns its window. The Connector's handlers record what they get in ide, which the tests poll
 * with await. The tests attach to a child JVM and navigate, fetch the child's heap histogram, and
 * attach to pid 0.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.Command;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GUI, started with -connect, and the IDE's Connector, both in this JVM: the Connector's
 * executable only tells the port on which it listens.
 */
class IdeConnectionIT {
    @TempDir
    File dir;

    /** What the IDE's handlers got. */
    private final List<Object> ide = new CopyOnWriteArrayList<>();

    private ProfilerWindow attach(String pid) throws Exception {
        File exe = new File(dir, "zendeno");
        // The script writes its second argument, the port, to port.tmp and then renames the file.
        // So port only appears with its full content, and await can't read it half-written.
        Files.writeString(exe.toPath(), "echo $2 > port.tmp && mv port.tmp port\n");
        Connector connector = new Connector((caption, e) -> ide.add(caption), ide::add, null, ide::add);
        connector.addCleanupHandler(() -> ide.add("cleanup"));
        connector.setZendenoExecutable(exe.getPath());
        connector.sendProfilingRequest(new AttachProfilingRequest(false, null, new File[0], new File[0], pid));
        File port = new File(dir, "port");
        await(port::isFile);
        // Moved so that the GUI's saved settings go into the temporary directory.
        System.setProperty("user.home", dir.getPath());
        FrontendApplication.main(new String[] {"-connect", Files.readString(port.toPath()).trim()});
        return FrontendIT.window();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times, 100 ms apart, for about a minute. The check after the loop fails
        // the test on time-out.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Also waits until the settings have been saved into the temporary directory. */
    private static void close(ProfilerWindow window) throws Exception {
        EventQueue.invokeAndWait(window::dispose);
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    void attachesToTheJvmAndNavigatesInTheIde() throws Exception {
        try (ChildJvm target = ChildJvm.sleeper()) {
            target.readUntil("started");
            ProfilerWindow window = attach(target.pid());
            // the GUI pings once the session runs, and the IDE cleans up
            await(() -> ide.contains("cleanup"));
            assertNotNull(target.readUntil("ZendeNo> Agent started"));
            EventQueue.invokeAndWait(() -> assertTrue(window.getSession().isLive()));

            // the engine names a method by its class
            EventQueue.invokeAndWait(() -> window.openMethod(new MethodDesc(1, "com.zendeno.testing.Shop", "", null), AggregationLevel.METHOD));
            // The cleanup is at index 0, so the second entry, the navigation request, is at index
            // 1.
            await(() -> ide.size() == 2);
            NavigationRequest request = (NavigationRequest) ide.get(1);
            assertEquals("com.zendeno.testing.Shop", request.getClassName());
            assertFalse(request.isBytecode());
            close(window);
        }
    }

    @Test
    void answersTheHeapHistogramOfTheAttachedJvm() throws Exception {
        try (ChildJvm target = ChildJvm.sleeper("-Djdk.attach.allowAttachSelf=true")) {
            target.readUntil("started");
            ProfilerWindow window = attach(target.pid());
            await(() -> ide.contains("cleanup"));
            assertFalse(((TotalHeapUsage) window.getSession().execute(Command.HEAP_HISTOGRAM)).getAggregates().isEmpty());
            close(window);
        }
    }

    @Test
    void cancelsWhenTheAgentCannotBeLoaded() throws Exception {
        ProfilerWindow window = attach("0");
        // With pid 0, the IDE gets only the cleanup and a caption of 0, and no navigation request.
        await(() -> ide.size() == 2);
        assertEquals(List.of("cleanup", "0"), ide);
        close(window);
    }
}
