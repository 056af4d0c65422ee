/*
 * Tests AttachAgentCommand in two ways: two tests run it as a child JVM and check its messages and
 * exit code, and one calls parseProperties directly.
 */
package com.zendeno.cli;

import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttachAgentCommandTest {

    private static ChildJvm command(String... args) throws Exception {
        return new ChildJvm(Collections.<String>emptyList(), AttachAgentCommand.class.getName(), args);
    }

    @Test
    void reportsAMissingPid() throws Exception {
        // Integer.MAX_VALUE serves as a pid that no running JVM is expected to have; the command
        // still exits with 0.
        try (ChildJvm command = command("-pid=2147483647")) {
            String output = command.finish();
            assertTrue(output.contains("No JVM with PID 2147483647 found"), output);
            assertEquals(0, command.process.exitValue());
        }
    }

    @Test
    void printsUsageOnHelp() throws Exception {
        try (ChildJvm command = command("-help")) {
            String output = command.finish();
            assertTrue(output.contains("Usage: ") && output.contains("    -pid=PID"), output);
            assertEquals(0, command.process.exitValue());
        }
    }

    @Test
    void parsesLeadingKeyValueOptions() {
        // Options are read while they start with -: -Port becomes key port, -flag gets an empty
        // value, and -a=b=c splits at the first =. Parsing stops at x, and the parsed options are
        // removed from the list, leaving x and -late.
        LinkedList<String> args = new LinkedList<>(Arrays.asList("-Port=8849", "-flag", "-a=b=c", "x", "-late"));
        Properties properties = new AttachAgentCommand().parseProperties(args);
        assertEquals("8849", properties.getProperty("port"));
        assertEquals("", properties.getProperty("flag"));
        assertEquals("b=c", properties.getProperty("a"));
        assertEquals(Arrays.asList("x", "-late"), args);
    }
}
