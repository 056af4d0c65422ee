package com.zendeno.core.comm;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.probe.Probe;
import com.zendeno.core.comm.classes.ClassTree;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.Configuration;
import com.zendeno.core.comm.commands.LoadResponse;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.events.CommEvent;
import com.zendeno.core.comm.events.CommEventListener;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.SnapshotHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A snapshot file as a connection. load() reads the file on a thread of its own and tells the
 * listener the progress of each section, then the LoadResponse; execute answers a command with its
 * result from the file, on the same thread, as a DATA_AVAILABLE event. A file that cannot be read
 * ends with UNRECOVERABLE_ERROR.
 */
public class SnapshotData {
    private final CommEventListener listener;
    private final File file;
    /**
     * One daemon thread runs load and execute in the order they are submitted, so an execute after
     * load answers with what was read. Being a daemon, the thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "_zendeno_snapshot");
        thread.setDaemon(true);
        return thread;
    });

    private final SnapshotHeader header = new SnapshotHeader();
    private final SnapshotInfo snapshotInfo = new SnapshotInfo();
    private final Settings settings = new Settings();
    private final Configuration configuration = new Configuration();
    private final Map<Command, CommandResult> results = new EnumMap<>(Command.class);
    private final CallTreeSection callTree = new CallTreeSection();
    private ClassTree classTree;
    private volatile boolean complete;
    private volatile InputStream input;

    SnapshotData(CommEventListener listener, File file) {
        this.listener = listener;
        this.file = file;
        // Every command starts with an empty result, so execute before or without a load answers
        // with an empty result, never null.
        for (Command command : Command.values())
            results.put(command, command.createResult());
    }

    public void load() {
        worker.execute(() -> {
            LoadResponse.LoadResult summary = new LoadResponse.LoadResult();
            // The sections are read in the order of this list, which must match the file.
            List<Streamable> sections = SnapshotFiles.sections(header, snapshotInfo, settings, configuration, results, callTree, summary);
            try (StreamInput in = new StreamInput(new BufferedInputStream(new FileInputStream(file)))) {
                // The stream is published in a volatile field so that stop() can close it from
                // another thread and break off a blocking read.
                input = in;
                // The magic number is skipped because SnapshotLoader already checked it. The
                // version that follows is passed to every section.
                in.readInt();
                int version = in.readInt();
                for (int i = 0; i < sections.size(); i++) {
                    sections.get(i).readExternal(in, version);
                    // The progress counts sections read out of all sections, for example 3 of 8
                    // after the third.
                    listener.comEventRaised(CommEvent.progress(i + 1, sections.size(), sections.get(i).getClass().getSimpleName()));
                }
                // The file counts as complete only when its stored summary matches one computed
                // from the results just read.
                complete = summary.matches(new LoadResponse.LoadResult(results));
                listener.comEventRaised(CommEvent.dataAvailable(new LoadResponse(summary, !complete)));
            } catch (Exception e) {
                listener.comEventRaised(CommEvent.error(e.toString()));
            }
        });
    }

    /**
     * @param argument not used: a snapshot answers with what was recorded
     */
    public void execute(Command command, Streamable argument) {
        // The results are read on the worker thread that load fills them on. After stop(), the
        // executor rejects this with RejectedExecutionException.
        worker.execute(() -> listener.comEventRaised(CommEvent.dataAvailable(results.get(command))));
    }

    /**
     * Ends the connection; a load in progress ends with an error.
     *
     * @param wait whether to wait until the connection's thread has ended
     */
    public void stop(boolean wait) throws IOException, InterruptedException {
        // Tasks already queued still run, while closing the stream makes a running load fail.
        worker.shutdown();
        InputStream in = input;
        if (in != null)
            in.close();
        if (wait)
            worker.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Whether the whole file was read and its summary matches.
     */
    public boolean isComplete() {
        return complete;
    }

    public SnapshotHeader getHeader() {
        return header;
    }

    public long getTimestamp() {
        return header.getTimestamp();
    }

    public long getDuration() {
        return header.getDuration();
    }

    public SnapshotInfo getSnapshotInfo() {
        return snapshotInfo;
    }

    public Settings getSettings() {
        return settings;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ClassInfo getClassInfo() {
        return (ClassInfo) results.get(Command.GET_CLASSES);
    }

    /**
     * The tree is built once, at the first call, from the class info at that time, and kept even
     * if a load fills the class info later.
     */
    public synchronized ClassTree getClassTree() {
        if (classTree == null)
            classTree = new ClassTree(getClassInfo());
        return classTree;
    }

    /**
     * The probes by name, in the order of the file.
     */
    public Map<String, Probe> getProbes() {
        // A later probe with the same name replaces an earlier one but keeps the earlier one's
        // position.
        Map<String, Probe> probes = new LinkedHashMap<>();
        for (Probe probe : ((ProbeDescriptions) results.get(Command.GET_PROBE_DESCRIPTIONS)).getProbes())
            probes.put(probe.getName(), probe);
        return probes;
    }

    public List<TelemetryData.TelemetryEntry> getTelemetryData() {
        return ((TelemetryData) results.get(Command.TELEMETRY_DATA)).getEntries();
    }

    /**
     * The names of the call tree's method ids.
     */
    public Map<Integer, String> getStringTable() {
        return callTree.getNames();
    }

    public CallTree getCallTree() {
        return callTree.getRoot();
    }
}
