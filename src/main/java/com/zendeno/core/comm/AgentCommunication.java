package com.zendeno.core.comm;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.connection.SnapshotReader;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.comm.data.MethodDescriptions;
import com.zendeno.core.comm.data.ProbeCallTreeData;
import com.zendeno.core.comm.events.CommEvent;
import com.zendeno.core.comm.events.CommEventListener;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.comm.params.AgentMode;
import com.zendeno.core.comm.params.CallParameters;
import com.zendeno.core.comm.params.ProbeParameters;
import com.zendeno.core.data.CallStackNode;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.comm.params.alloc.AllocGraphParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;

/**
 * The frontend's side of the connection to an agent on this machine, which answers the commands
 * of a snapshot file with what it records now. The agent sends the version of its answers first;
 * then each command goes as its name and argument, and the answer comes back as the result writes
 * itself.
 */
public class AgentCommunication implements SnapshotReader {
    private final Socket socket;
    private final StreamInput input;
    private final StreamOutput output;
    private final int version;
    private final MethodDescriptions methodDescriptions = new MethodDescriptions();

    /**
     * @param port the agent's port, as JvmInfo.getPort tells it
     */
    public AgentCommunication(int port) throws IOException {
        // The connection uses only the loopback address, so it can reach only an agent on this
        // machine.
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        input = new StreamInput(new BufferedInputStream(socket.getInputStream()));
        output = new StreamOutput(new BufferedOutputStream(socket.getOutputStream()));
        // This blocks until the agent sends its version. Every argument and every answer
        // afterwards is written and read with that version.
        version = input.readInt();
    }

    /**
     * @param argument sent after the command's name, as a flag whether there is one and the
     *                 argument as it writes itself; null for none
     */
    @Override
    public synchronized CommandResult execute(Command command, Streamable argument) {
        try {
            output.writeUTF(command.getName());
            // The flag tells the agent whether an argument follows.
            output.writeBoolean(argument != null);
            if (argument != null)
                argument.writeExternal(output, version);
            // The output is buffered, so without this flush the command could stay unsent and the
            // read below would wait forever.
            output.flush();
            CommandResult result = command.createResult();
            result.readExternal(input, version);
            return result;
        } catch (IOException e) {
            // Wrapping the IOException in an unchecked exception lets request catch it as a
            // RuntimeException and report it as an error event.
            throw new RuntimeException("an error occurred during execution of command " + command.getName(), e);
        }
    }

    /**
     * Asks for a call tree on a thread of its own; the listener gets the answer as DATA_AVAILABLE,
     * or UNRECOVERABLE_ERROR. The agent records the CPU call tree, whose times hold all thread
     * states, a probe's payloads, and the allocation call tree (answered for the liveness and name
     * filter of the parameters).
     */
    public void request(CommType type, CallParameters<?> parameters, CommEventListener listener) {
        // The work runs on the common pool, so the listener is called on that pool's thread, not
        // on the caller's.
        CompletableFuture.runAsync(() -> {
            if (type == CommType.PAYLOAD_CALLTREE_UPDATE || type == CommType.ALLOCATION_UPDATE) {
                CommEvent event;
                try {
                    event = CommEvent.dataAvailable(type == CommType.PAYLOAD_CALLTREE_UPDATE
                        ? probeCallTree((ProbeParameters) parameters) : allocationTree((AllocGraphParameters) parameters));
                } catch (RuntimeException e) {
                    event = CommEvent.error(e.toString());
                }
                listener.comEventRaised(event);
                return;
            }
            // Any other type ends at once with an error event and sends no command.
            if (type != CommType.INDEPENDENT_CPU_TREE) {
                listener.comEventRaised(CommEvent.error("The agent records no call tree for " + type));
                return;
            }
            CpuCallTreeData data;
            try {
                data = (CpuCallTreeData) execute(Command.CPU_CALL_TREE, null);
            } catch (RuntimeException e) {
                listener.comEventRaised(CommEvent.error(e.toString()));
                return;
            }
            // The names are added before the listener hears of the data, so getMethodDescriptions
            // already holds them when it does.
            methodDescriptions.addNames(data.getNames());
            listener.comEventRaised(CommEvent.dataAvailable(data));
        });
    }

    /**
     * The call tree of the named probe's payloads (its events merged by call stack): the call
     * stacks (CALL_STACKS) with the payloads' counts and their times of the thread status in ns.
     */
    private ProbeCallTreeData probeCallTree(ProbeParameters parameters) {
        ProbeDescriptions probes = (ProbeDescriptions) execute(Command.GET_PROBE_DESCRIPTIONS, null);
        // asked after the probes, so that it holds the stacks of their payloads
        CallStackData stacks = (CallStackData) execute(Command.CALL_STACKS, null);
        CallTree root = new CallTree(0, (short) 0);
        for (Probe probe : probes.getProbes()) {
            // Payloads of every probe with the parameters' name count, and those of other probes
            // are skipped.
            if (!probe.getName().equals(parameters.getProbeName()))
                continue;
            for (Object payload : probe.getContext().getHotspotPayloads()) {
                BasePayloadInfo info = (BasePayloadInfo) payload;
                LinkedList<CallStackNode> frames = new LinkedList<>();
                // The sign of the call tree id is dropped. The walk stops below the stack's root,
                // and addFirst puts the outermost frame first. With an unknown id there are no
                // frames, so the payload adds nothing.
                for (CallStackNode node = stacks.getNode((int) Math.abs(info.getCallTreeId())); node != null && node.getParent() != null; node = node.getParent())
                    frames.addFirst(node);
                CallTree tree = root;
                for (CallStackNode frame : frames) {
                    // Line numbers are 0, so calls from different lines of a method merge into one
                    // node.
                    tree = tree.addOrGetChild(new IdLineNumberPair(frame.getMethodId(), (short) 0), CallTree.CHILD_CREATOR);
                    // Every node on the path gets the payload, so a node's value includes its
                    // descendants'. For example, a time of 7 with a count of 2 adds 7000 and 2 to
                    // each node.
                    tree.addValue(info.getTime(parameters.getStatisticsData().getFlags()) * 1000, info.getCount());
                }
            }
        }
        methodDescriptions.addNames(stacks.getNames());
        return new ProbeCallTreeData(new CallTreeSection(stacks.getNames(), root));
    }

    /**
     * The recorded allocations of the parameters' liveness and classes.
     */
    private AllocationTreeData allocationTree(AllocGraphParameters parameters) {
        AllocationTreeData data = (AllocationTreeData) execute(Command.ALLOCATIONS, null);
        methodDescriptions.addNames(data.getNames());
        return data.select(parameters.getLiveness(), parameters.getNameFilter().getNames());
    }

    /**
     * The methods that the call trees received so far name.
     */
    public MethodDescriptions getMethodDescriptions() {
        return methodDescriptions;
    }

    /**
     * The agent's call trees come from the entries and exits of the instrumented methods.
     */
    public AgentMode getMode() {
        return AgentMode.INSTRUMENTATION;
    }

    @Override
    public boolean isReady() {
        // This turns true only once close() runs here. A peer that has gone away shows only when a
        // command fails.
        return !socket.isClosed();
    }

    public void close() throws IOException {
        socket.close();
    }
}
