/*
 * Runs the attach command in a child JVM against sleeper JVMs. One test picks the target from the
 * command's interactive list and checks that the agent starts there. The other passes the pid of a
 * JVM already running the agent and expects a refusal.
 */
package com.zendeno.cli;

import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The attach command with the built jar, which it loads as the agent.
 */
class AttachAgentCommandIT {

    /**
     * A child JVM with no extra options, whose main class is AttachAgentCommand.
     */
    private static ChildJvm command(String... args) throws Exception {
        return new ChildJvm(Collections.<String>emptyList(), AttachAgentCommand.class.getName(), args);
    }

    @Test
    void loadsTheAgentIntoTheChosenJvm() throws Exception {
        try (ChildJvm target = ChildJvm.sleeper()) {
            target.readUntil("started");
            ChildJvm command = command();
            // Reads until the list line for the target, which has its pid after a closing bracket;
            // null means it never appeared, and the test fails with the command's output.
            String entry = command.readUntil("] " + target.pid() + " ");
            if (entry == null) {
                fail(command.finish());
            }
            // The bracketed number before the pid is typed back to the command as the choice.
            Matcher number = Pattern.compile("\\[(\\d+)]").matcher(entry);
            assertTrue(number.find());
            command.write(number.group(1) + "\n");
            String output = command.finish();
            assertTrue(output.contains("The agent was loaded into the JVM with PID " + target.pid()), output);
            // The target itself must report the started agent.
            assertNotNull(target.readUntil("ZendeNo> Agent started"));
        }
    }

    @Test
    void refusesAJvmThatRunsTheAgent() throws Exception {
        // The target starts with the agent on its command line, so attaching is refused. The key
        // is given as -PID in upper case, and exit code 0 is still expected.
        try (ChildJvm target = ChildJvm.sleeper(ChildJvm.javaagent(null))) {
            assertNotNull(target.readUntil("ZendeNo> Agent started"));
            ChildJvm command = command("-PID=" + target.pid());
            String output = command.finish();
            assertTrue(output.contains("The JVM with PID " + target.pid() + " is not unprofiled."), output);
            assertEquals(0, command.process.exitValue());
        }
    }
}
