package com.zendeno.examples;

import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;

import java.io.File;

/**
 * Plays the IDE: starts the GUI through bin/zendeno, has it load the agent into the JVM with the
 * PID given as the argument, and prints the navigation requests that the GUI sends back (the GUI
 * opens a method in the IDE, as from the method statistics' Add As Exceptional Method).
 */
public class IdeExample {
    public static void main(String[] args) throws Exception {
        // The handlers are for errors, two kinds of navigation requests, and cancels. Both
        // navigation kinds print the same way.
        Connector connector = new Connector((caption, e) -> System.out.println("Error: " + caption + " " + e),
                IdeExample::navigate, IdeExample::navigate, caption -> System.out.println("Canceled: " + caption));
        connector.addCleanupHandler(() -> System.out.println("The GUI has served the request"));
        connector.setZendenoExecutable(new File("bin/zendeno").getAbsolutePath());
        // args[0] is the PID of the target JVM. Without an argument, main fails here.
        System.out.println("VM parameters that load the agent: " + connector.queryProfilingParameters(args[0]));
        connector.sendProfilingRequest(new AttachProfilingRequest(false, null, new File[0], new File[0], args[0]));
        // Waits for the GUI process, so the example keeps printing navigation requests until the
        // GUI exits.
        connector.getProcess().waitFor();
    }

    private static boolean navigate(NavigationRequest request) {
        System.out.println("Navigate to " + (request.isBytecode() ? "the bytecode of " : "") + request.getClassName()
                + " " + request.getMethodName() + request.getMethodSignature());
        return true;
    }
}
