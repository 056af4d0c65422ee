package com.zendeno.frontend;

import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.connection.SnapshotReader;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * What the window shows: a snapshot file that the agent saved, or a live agent on its port. Both
 * answer the same commands.
 */
public class ProfilingSession {
    private final String name;
    private final SnapshotReader reader;
    private final SnapshotSession snapshot;
    private HeapSnapshot heapDump;

    private ProfilingSession(String name, SnapshotReader reader, SnapshotSession snapshot) {
        this.name = name;
        this.reader = reader;
        this.snapshot = snapshot;
    }

    public static ProfilingSession open(File file) throws SnapshotException {
        try (InputStream in = new FileInputStream(file)) {
            // an HPROF heap dump, such as the agent's heap dump action writes
            if (new String(in.readNBytes(12), StandardCharsets.ISO_8859_1).equals("JAVA PROFILE")) {
                ProfilingSession session = new ProfilingSession(file.getName(), null, null);
                session.heapDump = HeapSnapshot.open(file);
                return session;
            }
        } catch (IOException e) {
            throw new SnapshotException(e.getMessage(), e);
        }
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
        return snapshot == null && heapDump == null;
    }

    /**
     * The snapshot of an offline session, null for a live one.
     */
    public SnapshotSession getSnapshot() {
        return snapshot;
    }

    /**
     * The heap dump of a session that opened an HPROF file, else null.
     */
    public HeapSnapshot getHeapDump() {
        return heapDump;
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
            if (heapDump != null)
                heapDump.close();
            else if (snapshot != null)
                snapshot.cancel();
            else
                ((AgentCommunication) reader).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
