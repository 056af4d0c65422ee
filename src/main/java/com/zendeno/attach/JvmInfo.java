package com.zendeno.attach;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.proxy.attach.JvmDescriptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
 * A local JVM with its profiling state, read from the system properties that the agent sets in
 * the JVM it runs in.
 */
public class JvmInfo implements Serializable {
    /** The port on which the agent is reached; set in every profiled JVM. */
    public static final String PORT_PROPERTY = "zendeno.agent.port";
    /** "true" when the agent records without a connection. */
    public static final String OFFLINE_PROPERTY = "zendeno.agent.offline";
    /** "true" while a profiler frontend is connected to the agent. */
    public static final String CONNECTED_PROPERTY = "zendeno.agent.connected";

    /** Main classes of the profiler's own GUI and helper, which are not offered for profiling. */
    private static final String OWN_PACKAGE = "com.zendeno.frontend.";

    private final String id;
    private final String displayName;
    private final boolean profiled;
    private final boolean offline;
    private final boolean connected;
    private final int port;

    /**
     * A JVM counts as profiled only when the port property is set; a non-numeric port throws
     * NumberFormatException.
     */
    private JvmInfo(String id, String displayName, Properties properties) {
        this.id = id;
        this.displayName = displayName;
        String portValue = properties.getProperty(PORT_PROPERTY);
        profiled = portValue != null;
        // -1 marks a JVM without a port.
        port = profiled ? Integer.parseInt(portValue) : -1;
        // A missing property parses as false, so a JVM without the agent is neither offline nor
        // connected.
        offline = Boolean.parseBoolean(properties.getProperty(OFFLINE_PROPERTY));
        connected = Boolean.parseBoolean(properties.getProperty(CONNECTED_PROPERTY));
    }

    /**
     * Attaches to the JVM to read its state.
     * @throws IOException if the JVM cannot be attached to, as the current JVM or one of another user
     */
    public static JvmInfo fromDescriptor(JvmDescriptor descriptor) throws IOException {
        VirtualMachine vm;
        try {
            vm = VirtualMachine.attach(descriptor.id());
        } catch (AttachNotSupportedException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Detaches in finally, even when reading the properties fails, so the attachment is never
        // left open.
        try {
            return new JvmInfo(descriptor.id(), descriptor.displayName(), vm.getSystemProperties());
        } finally {
            vm.detach();
        }
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        // Offline takes precedence over connected, for example "1234 com.example.Main [profiled,
        // connected]"; an unprofiled JVM gets no bracket.
        return id + " " + (displayName.isEmpty() ? "[unknown main class]" : displayName)
                + (profiled ? " [profiled" + (offline ? ", offline" : connected ? ", connected" : "") + "]" : "");
    }

    public boolean isProfiled() {
        return profiled;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getPort() {
        return port;
    }

    /**
     * The display name begins with the main class, so the profiler's own tools are matched by
     * package prefix.
     */
    public boolean isExcludedFromList() {
        return displayName.startsWith(OWN_PACKAGE);
    }
}
