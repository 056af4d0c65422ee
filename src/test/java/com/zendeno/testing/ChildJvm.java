package com.zendeno.testing;

import com.zendeno.common.ProfilerSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A JVM that a test starts on the test class path, with its output read line by line.
 */
public class ChildJvm implements AutoCloseable {
    public final Process process;
    private final BufferedReader out;
    private final StringBuilder seen = new StringBuilder();

    public ChildJvm(List<String> jvmArgs, String mainClass, String... args) throws IOException {
        this(System.getProperty("java.class.path"), jvmArgs, mainClass, args);
    }

    public ChildJvm(String classPath, List<String> jvmArgs, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(jvmArgs);
        command.addAll(Arrays.asList("-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so agent messages and stack traces reach
        // readUntil and finish as well.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // a child that hangs is ended, so that a read of its output cannot block a test forever
        CompletableFuture.delayedExecutor(90, TimeUnit.SECONDS).execute(process::destroyForcibly);
    }

    /** The JVM option that starts the built agent jar, with its options if not null. */
    public static String javaagent(String options) {
        ProfilerSetup.initialize();
        return "-javaagent:" + ProfilerSetup.getProfilerJar() + (options == null ? "" : "=" + options);
    }

    /** A JVM that sleeps until it is closed. */
    public static ChildJvm sleeper(String... jvmArgs) throws IOException {
        return new ChildJvm(Arrays.asList(jvmArgs), Sleeper.class.getName());
    }

    public String pid() {
        return String.valueOf(process.pid());
    }

    /** Reads lines until one contains the text; returns that line, or null at the end of the output. */
    public String readUntil(String text) throws IOException {
        String line;
        while ((line = out.readLine()) != null) {
            // Every line read is kept, including lines before a match, so finish can return the
            // whole output and report it on a timeout.
            seen.append(line).append('\n');
            if (line.contains(text)) {
                return line;
            }
        }
        return null;
    }

    public void write(String input) throws IOException {
        // The writer is not closed, because closing it would close the child's standard input.
        Writer in = new OutputStreamWriter(process.getOutputStream());
        in.write(input);
        in.flush();
    }

    /** Waits for the end and returns the whole output. */
    public String finish() throws Exception {
        // No line is expected to contain a NUL character, so this reads to the end of the output.
        readUntil("\0");
        // If the child closed its output but keeps running, this fails after 60 seconds with the
        // output seen so far.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("The child JVM did not end:\n" + seen);
        }
        return seen.toString();
    }

    @Override
    public void close() {
        // Destroying a process that has already ended has no effect, so calling close after finish
        // does no harm.
        process.destroyForcibly();
    }

    public static class Sleeper {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("started");
            // If close() is not called, the 90-second forced destroy from the constructor ends
            // this sleep first.
            Thread.sleep(120000);
        }
    }
}
