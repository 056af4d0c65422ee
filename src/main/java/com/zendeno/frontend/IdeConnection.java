package com.zendeno.frontend;

import com.sun.tools.attach.VirtualMachine;
import com.zendeno.attach.JvmInfo;
import com.zendeno.common.ProfilerSetup;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.CancelRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.PingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JOptionPane;

/**
 * The GUI's side of the IDE's Connector, which started the GUI with -connect PORT and listens on
 * that port of the loopback interface. Handshake: the Connector sends its protocol version, the
 * GUI answers whether it speaks it, the Connector tells whether it navigates to sources and to
 * bytecode. Then the Connector sends profiling requests (and pings); the GUI sends navigation
 * requests, a PingRequest when a request has been served and a CancelRequest when it failed.
 */
public class IdeConnection implements Runnable {
    private final ProfilerWindow window;
    private final int port;
    private ObjectOutputStream out;
    private boolean sourceNavigation;
    private boolean bytecodeNavigation;

    public IdeConnection(ProfilerWindow window, int port) {
        this.window = window;
        this.port = port;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // The output stream is created and flushed before the input stream. The
            // ObjectInputStream constructor blocks until the peer's stream header arrives, so if
            // both sides opened input first, neither would proceed.
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            // Integer.equals gives false, not an exception, for a different version or any object
            // that is not an Integer.
            boolean versionOk = Integer.valueOf(Connector.PROTOCOL_VERSION).equals(in.readObject());
            // The answer goes out even on a mismatch; the connection then closes.
            send(versionOk);
            if (!versionOk)
                return;
            // Anything but a Boolean here throws ClassCastException, which the catch below does
            // not handle, and the thread ends.
            sourceNavigation = (Boolean) in.readObject();
            bytecodeNavigation = (Boolean) in.readObject();
            // Left only by an exception. Requests of other types, pings among them, are read and
            // ignored.
            while (true) {
                Object request = in.readObject();
                if (request instanceof AttachProfilingRequest)
                    attach(((AttachProfilingRequest) request).getProcessId());
                else if (request instanceof ShowErrorRequest)
                    showError(((ShowErrorRequest) request).getMessage());
            }
        } catch (IOException | ClassNotFoundException e) {
            // the IDE has gone
        }
    }

    /**
     * Loads the agent into the JVM as the attach command does, on any free port, and shows a live
     * session on it.
     */
    private void attach(String pid) {
        try {
            // Runs on the connection thread, so the next request is read only after this one has
            // been served or cancelled.
            VirtualMachine vm = VirtualMachine.attach(pid);
            int agentPort;
            try {
                // With port=0 the agent picks a free port and publishes it as a system property.
                // It must be read before detach.
                vm.loadAgent(ProfilerSetup.getProfilerJar().getPath(), "port=0");
                agentPort = Integer.parseInt(vm.getSystemProperties().getProperty(JvmInfo.PORT_PROPERTY));
            } finally {
                // In finally, so a failed load does not leave the JVM attached.
                vm.detach();
            }
            ProfilingSession session = ProfilingSession.connect(agentPort);
            // Waits until the window shows the session, so the ping reaches the IDE only after
            // that.
            EventQueue.invokeAndWait(() -> window.open(session));
            send(new PingRequest());
        } catch (Exception e) {
            send(new CancelRequest(pid));
            showError("The agent could not be loaded into the JVM with PID " + pid + ": " + e);
        }
    }

    /**
     * Asks the IDE to show the method's source, or its bytecode where the IDE navigates only to
     * that. A method without a declaring class is one that the engine names by its class: the IDE
     * shows the class.
     * @return false if the IDE navigates to neither
     */
    public boolean navigate(MethodDesc method) {
        // Both flags are false until the handshake is done, and out is assigned before then. So
        // send is never reached here with no stream.
        if (!sourceNavigation && !bytecodeNavigation)
            return false;
        MethodInfo type = method.getClassDesc();
        // With no declaring class, the method's name goes in the class slot and the method and
        // signature are empty. The last argument asks for bytecode when the IDE cannot show
        // sources.
        send(type == null ? new NavigationRequest(method.getMethodName(), "", "", !sourceNavigation)
            : new NavigationRequest(type.getClassName(), method.getMethodName(), method.getMethodSignature(), !sourceNavigation));
        return true;
    }

    /**
     * Synchronized because the connection thread and the event dispatch thread both write to the
     * one stream.
     */
    private synchronized void send(Object request) {
        try {
            out.writeObject(request);
            out.flush();
        } catch (IOException e) {
            showError("The IDE cannot be reached: " + e);
        }
    }

    private void showError(String message) {
        // Callers may run off the event dispatch thread. invokeLater does not wait for the dialog.
        EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(window, message, ProfilerWindow.TITLE, JOptionPane.ERROR_MESSAGE));
    }
}
