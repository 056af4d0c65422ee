package com.zendeno.frontend;

import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.connection.SnapshotReader;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

/**
 * What the window shows: a snapshot file that the agent saved, or a live agent on its port. Both
 * answer the same commands.
 */
public class ProfilingSession {
    private final String name;
    private final SnapshotReader reader;
    private final SnapshotSession snapshot;

    private ProfilingSession(String name, SnapshotReader reader, SnapshotSession snapshot) {
        this.name = name;
        this.reader = reader;
        this.snapshot = snapshot;
    }

    public static ProfilingSession open(File file) throws SnapshotException {
        SnapshotSession snapshot = SnapshotSession.open(file, TimeZone.getDefault().getID());
        return new ProfilingSession(file.getName(), snapshot, snapshot);
    }

    /**
     * @param port the agent's port on the loopback interface
     */
    public static ProfilingSession connect(int port) throws IOException {
        return new ProfilingSession("Live session on port " + port, new AgentCommunication(port), null);
    }

    public String getName() {
        return name;
    }

    public boolean isLive() {
        return snapshot == null;
    }

    /**
     * The snapshot of an offline session, null for a live one.
     */
    public SnapshotSession getSnapshot() {
        return snapshot;
    }

    public CommandResult execute(Command command) {
        return execute(command, null);
    }

    /**
     * @param argument the command's argument, which a snapshot does not use
     */
    public CommandResult execute(Command command, Streamable argument) {
        return reader.execute(command, argument);
    }

    public void close() {
        try {
            if (snapshot != null)
                snapshot.cancel();
            else
                ((AgentCommunication) reader).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
