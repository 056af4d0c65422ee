package com.zendeno.cli;

import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AttachAgentCommandTest {

    private static ChildJvm command(String... args) throws Exception {
        return new ChildJvm(Collections.<String>emptyList(), AttachAgentCommand.class.getName(), args);
    }

    @Test
    void picksTheChosenJvmFromTheList() throws Exception {
        try (ChildJvm target = ChildJvm.sleeper()) {
            target.readUntil("started");
            ChildJvm command = command();
            String entry = command.readUntil("] " + target.pid() + " ");
            if (entry == null) {
                fail(command.finish());
            }
            Matcher number = Pattern.compile("\\[(\\d+)]").matcher(entry);
            assertTrue(number.find());
            command.write(number.group(1) + "\n");
            String output = command.finish();
            assertTrue(output.contains("The agent could not be loaded"), output);
            assertEquals(1, command.process.exitValue());
        }
    }

    @Test
    void reportsAMissingPid() throws Exception {
        try (ChildJvm command = command("-pid=2147483647")) {
            String output = command.finish();
            assertTrue(output.contains("No JVM with PID 2147483647 found"), output);
            assertEquals(0, command.process.exitValue());
        }
    }

    @Test
    void refusesAJvmThatFailsTheFilter() throws Exception {
        try (ChildJvm target = ChildJvm.sleeper("-Dzendeno.agent.port=8849")) {
            target.readUntil("started");
            ChildJvm command = command("-PID=" + target.pid());
            String output = command.finish();
            assertTrue(output.contains("The JVM with PID " + target.pid() + " is not unprofiled."), output);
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
        LinkedList<String> args = new LinkedList<>(Arrays.asList("-Port=8849", "-flag", "-a=b=c", "x", "-late"));
        Properties properties = new AttachAgentCommand().parseProperties(args);
        assertEquals("8849", properties.getProperty("port"));
        assertEquals("", properties.getProperty("flag"));
        assertEquals("b=c", properties.getProperty("a"));
        assertEquals(Arrays.asList("x", "-late"), args);
    }
}
