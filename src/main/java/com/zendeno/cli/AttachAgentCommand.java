/*
 * Picks an unprofiled JVM, either by the pid option or from a list, and loads the profiler jar
 * into it as an agent through the attach API. Option parsing, JVM selection and failure exits come
 * from helpers of the parent class, and execute reports the outcome on the log.
 */
package com.zendeno.cli;

import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.JvmInfo;
import com.zendeno.cli.console.CliException;
import com.zendeno.common.ProfilerSetup;

/**
 * Loads the profiling agent into a running JVM that is not profiled yet.
 */
public class AttachAgentCommand extends JvmAttachCommand {
    private static final String PID_OPTION = "pid";

    public static void main(String[] args) {
        run(new AttachAgentCommand(), args);
    }

    public AttachAgentCommand() {
        getOptions().add(new Option(PID_OPTION, "PID", "The process ID of the JVM. Without it, the unprofiled JVMs are listed to pick one from.", false));
    }

    @Override
    protected void printUsage() {
        log.printLine("Usage: " + getCommandName() + " [options]");
        log.printEmptyLine();
        log.printLine("Loads the profiling agent into a running JVM. Options:");
        printOptions(getOptions());
        exitNormally();
    }

    @Override
    protected void execute() throws CliException {
        // The pid is null when the option is absent, and selectJvm then gets null to offer a
        // choice; a non-numeric value makes Integer.valueOf throw NumberFormatException.
        String pid = getProperties().getProperty(PID_OPTION);
        initAttachSupport();
        JvmInfo info = selectJvm(JvmFilter.UNPROFILED, pid == null ? null : Integer.valueOf(pid));
        warnIfDifferentUser(info);
        try {
            VirtualMachine vm = VirtualMachine.attach(info.getId());
            try {
                vm.loadAgent(ProfilerSetup.getProfilerJar().getPath());
            } finally {
                // Detaches even when loadAgent fails, before the exception reaches the catch
                // below.
                vm.detach();
            }
            log.printLine("The agent was loaded into the JVM with PID " + info.getId() + ".");
        } catch (Exception e) {
            log.printLine("The agent could not be loaded: " + e);
            failWith(e);
        }
    }

    @Override
    protected String getCommandName() {
        // The jar path is read only after ProfilerSetup has been initialized.
        ProfilerSetup.initialize();
        return "java -cp " + ProfilerSetup.getProfilerJar() + " " + getClass().getName();
    }
}
