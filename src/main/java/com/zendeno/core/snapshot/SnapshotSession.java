/*
 * Opens a snapshot file and serves its data by turning asynchronous commands into blocking calls.
 * Each request creates a fresh CountDownLatch, starts the command on the SnapshotData and waits.
 * comEventRaised receives a data-available event or an unrecoverable error, stores the result or
 * sets the failure flag, and releases the latch. Thread, class, telemetry and probe data are each
 * loaded lazily once, guarded by flags, and copied into the SnapshotModel. The latch, pending
 * command and result are single fields, so the code holds one pending request at a time.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.data.series.SampleSeries;
import com.zendeno.core.comm.SnapshotLoader;
import com.zendeno.core.comm.commands.Configuration;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.ProbeTelemetriesData;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.LoadResponse;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.events.CommEventListener;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.comm.events.ProgressInfo;
import com.zendeno.core.comm.events.ProgressListener;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.comm.SnapshotData;
import com.zendeno.core.comm.classes.ClassTree;
import com.zendeno.core.config.LoadMode;
import com.zendeno.core.model.ProbeTelemetry;
import com.zendeno.core.model.SnapshotModel;
import com.zendeno.core.model.ProbeModel;
import com.zendeno.core.model.SnapshotContext;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.core.model.probes.ProbeGroup;
import com.zendeno.core.io.LoadOptions;
import com.zendeno.core.data.DataType;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.data.ThreadInfo;
import com.zendeno.core.data.SnapshotHeader;
import com.zendeno.core.comm.Settings;
import com.zendeno.core.comm.connection.SnapshotReader;
import com.zendeno.core.comm.events.CommEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Loads and keeps a snapshot in memory.
 */
public class SnapshotSession implements CommEventListener, SnapshotReader, SnapshotContext {
    public static SnapshotSession open(File file, String timeZone) throws SnapshotException {
        // Opens with fixed default flags, no load options, no index directory, no progress
        // listener, and LoadMode.NONE.
        return open(file, 31, null, false, LoadMode.NONE, null, timeZone, null);
    }

    public static SnapshotSession open(
        final File file,
        final int snapshotFlags,
        final LoadOptions loadOptions,
        final boolean isMigrated,
        final LoadMode loadMode,
        final File indexDir,
        final String timeZone,
        final ProgressListener progressListener) throws SnapshotException {
        // Rejects a file that fails the validity check before any loader is created.
        if (!SnapshotFiles.isValidSnapshot(file))
            throw new SnapshotException("The snapshot file\n\n" + file.getPath() + "\n\nis corrupted.");

        final SnapshotSession snapshotSession = new SnapshotSession(file, loadMode, indexDir, progressListener);
        // Blocks until the initial load finishes or fails.
        snapshotSession.initialize(snapshotFlags, timeZone, isMigrated, loadOptions);
        return snapshotSession;
    }

    /**
     * Each flag makes its loader run at most once; threadsLoaded is also set when thread
     * descriptions arrive unrequested.
     */
    private boolean threadsLoaded = false;
    private boolean classesLoaded = false;
    private boolean telemetryLoaded = false;
    private boolean probesLoaded = false;

    private File file;
    private final LoadMode mode;
    private final File indexDir;
    private ProgressListener listener;

    private SnapshotData snapshotData;
    private SnapshotModel model;

    /**
     * prepareLatch replaces this before every wait; events count down whichever latch is current.
     */
    private CountDownLatch loadLatch;
    /**
     * Set by an unrecoverable error or from a load response. execute never clears it, so after an
     * error every later execute call throws unless a load response has since cleared it.
     */
    private volatile boolean failed = false;
    private volatile CommandResult result;
    private LoadResponse.LoadResult summary;
    /**
     * Lets onDataAvailable tell the awaited response apart from descriptions that arrive unasked.
     */
    private volatile Command pendingCommand;

    private SnapshotSession(
        final File file,
        final LoadMode loadMode,
        final File indexDir,
        final ProgressListener progressListener) {
        this.file = file;
        this.mode = loadMode;
        this.indexDir = indexDir;
        this.listener = progressListener;
        // The model gets this session as its context.
        this.model = new SnapshotModel(null, this);
    }

    public SnapshotHeader getHeader() {
        return snapshotData.getHeader();
    }

    public File getFile() {
        return file;
    }

    public SnapshotModel getModel() {
        return model;
    }

    @Override
    public Settings getSettings() {
        return snapshotData.getSettings();
    }

    @Override
    public ClassInfo getClassInfo() {
        return snapshotData.getClassInfo();
    }

    @Override
    public SnapshotInfo getSnapshotInfo() {
        return snapshotData.getSnapshotInfo();
    }

    /**
     * The snapshot info with the classes that the snapshot's heap histogram names.
     */
    public SnapshotInfo getInfo() {
        // Runs the heap histogram command on every call and stores its method infos into the
        // shared snapshot info before returning it.
        getSnapshotInfo().setMethodInfos(((TotalHeapUsage) execute(Command.HEAP_HISTOGRAM, null)).getMethodInfos());
        return getSnapshotInfo();
    }

    /**
     * The snapshot's heap data of the type, null if it holds none of the type.
     *
     * @param options not used: the types that the agent records take none
     */
    public CommandResult getData(DataType type, Object options) {
        return type.getCommand() == null ? null : execute(type.getCommand(), null);
    }

    public Map<Integer, String> getStringTable() {
        return snapshotData.getStringTable();
    }

    public Collection<Probe> getProbes() {
        return snapshotData.getProbes().values();
    }

    public Probe getProbe(String probeName) {
        return snapshotData.getProbes().get(probeName);
    }

    public List<TelemetryData.TelemetryEntry> getTelemetryData() {
        // The command's result is dropped; the entries are read back from the snapshot data.
        execute(Command.TELEMETRY_DATA, null);
        return snapshotData.getTelemetryData();
    }


    public void cancel() {
        try {
            // Exceptions from stopping are printed and swallowed, so cancel never throws them.
            snapshotData.stop(true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initialize(int flags, String timezoneId, boolean isProxyCorrupted, LoadOptions loadOptions) throws SnapshotException {
        snapshotData = SnapshotLoader.load(this, isProxyCorrupted, file, flags, loadOptions, model, null, timezoneId, false, mode, indexDir);
        // A null loader result is reported as an invalid snapshot format.
        if (snapshotData == null)
            throw new SnapshotException("The file\n\n" + file.getPath() + "\n\ndoes not have a valid snapshot file format.");

        // The latch must exist before load starts, so that a load response raised during load
        // counts down this latch.
        prepareLatch();
        snapshotData.load();
        awaitLatch();

        // failed here comes from an error event or from a failed LoadResponse.
        if (failed)
            throw new SnapshotException("The snapshot file\n\n" + file.getPath() + "\n\ncould not be loaded.");
    }

    public void loadClasses() {
        if (classesLoaded)
            return;

        execute(Command.GET_CLASSES, null);
        classesLoaded = true;
    }

    public void loadThreads() {
        if (threadsLoaded)
            return;

        // The response reaches onDataAvailable as the awaited result, so applyThreads runs here
        // instead.
        applyThreads((ThreadDescriptions) execute(Command.THREAD_DESCRIPTIONS, null));
    }

    private void applyThreads(ThreadDescriptions descriptions) {
        // Guards against applying twice when descriptions arrive both unrequested and through
        // loadThreads.
        if (threadsLoaded)
            return;

        addStructures(descriptions.getStructures());

        List<ThreadRecord> threadRecords = model.getThreadRecords();
        for (ThreadInfo thi : descriptions.getThreads()) {
            long id = thi.getThreadId();
            // An existing record is updated in place by thread id; an unknown id gets a new
            // record.
            ThreadRecord record = model.findThread(id);
            if (record != null)
                record.update(thi);
            else
                threadRecords.add(new ThreadRecord(thi));
        }

        threadsLoaded = true;
    }

    public void notifyDataAvailable() {
        if (telemetryLoaded)
            return;

        TelemetryData telemetryData = (TelemetryData) execute(Command.TELEMETRY_DATA, null);
        ProfilingDataListener[] listeners = model.getListeners();
        DataAvailableInfo dai = new DataAvailableInfo(this, telemetryData);
        // Listeners are notified before the telemetry structures are added to the model.
        for (ProfilingDataListener profilingDataListener : listeners) {
            profilingDataListener.profilingDataAvailable(dai);
        }
        addStructures(telemetryData.getStructures());

        telemetryLoaded = true;
    }

    private void addStructures(HeapStructure[] structures) {
        model.getStructures().addAll(Arrays.asList(structures));
    }

    public void loadProbes() {
        if (probesLoaded)
            return;

        // The result is discarded; the pending command lets the ProbeDescriptions response through
        // so that it releases the wait.
        execute(Command.GET_PROBE_DESCRIPTIONS, null);
        ProbeTelemetriesData probeTelemetriesData = (ProbeTelemetriesData) execute(Command.GET_PROBE_TELEMETRIES_DATA, null);

        // Timeline values are relative and are shifted by the snapshot timestamp divided by 10000,
        // once for all probes, which share the timeline. For example, a timestamp of 1,000,000
        // gives start 100, and a value of 5 becomes 105. setAll changes the timeline array in
        // place.
        int start = (int) (getTimestamp() / 10000);
        int[] dates = probeTelemetriesData.getTimeline().getValues();
        Arrays.setAll(dates, i -> dates[i] + start);

        for (Probe probe : getProbes()) {
            String probeName = probe.getName();
            ProbeModel probeModel = model.getOrCreateProbe(probeName, probe);
            // A probe without an entry keeps its model but gets no samples.
            ProbeTelemetriesData.ProbeEntry probeEntry = findProbeData(probeName, probeTelemetriesData);
            if (probeEntry != null) {
                List<ProbeGroup> probeGroups = probeModel.getGroups();
                // Groups are built from the probe's telemetry descriptors only when the model has
                // none yet.
                if (probeGroups.isEmpty()) {
                    List<TelemetryDescriptor> probeTelemetries = getProbeTelemetries(probe);
                    fillTelemetryGroups(probeGroups, probeTelemetries);
                }

                // k is the index of the next sample series within the probe entry's flat sample
                // array, which holds one series per telemetry that is no reference.
                int k = 0;
                for (ProbeGroup probeGroup : probeGroups) {
                    LinkedHashMap<Integer, ProbeTelemetry> telemetryMap = probeGroup.getEntries();

                    SampleSeries[] integerSamples = probeEntry.getSamples();
                    int probeCount = telemetryMap.size();
                    for (int j = 0; j < probeCount; j++) {
                        // Telemetries are looked up by keys 0 to size minus 1 in group order. k
                        // keeps counting across groups, so group and key order must match the
                        // order of the series in the entry.
                        ProbeTelemetry probeTelemetry = telemetryMap.get(j);

                        // The group's reference telemetry has no samples of its own.
                        if (probeTelemetry != probeGroup.getReference()) {
                            SampleSeries telemetrySamples = integerSamples[k++];
                            // Every applied series shares the same shifted timeline array and the
                            // entry's offset.
                            probeTelemetry.apply(telemetrySamples.getValues(), dates, probeEntry.getOffset());
                        }
                    }
                }
            }
        }

        probesLoaded = true;
    }

    @Override
    public Configuration getConfiguration() {
        return snapshotData.getConfiguration();
    }

    private List<TelemetryDescriptor> getProbeTelemetries(Probe probe) {
        return probe.getTelemetries();
    }

    /**
     * A telemetry of type TYPE_GROUP_START starts a new group, stacked ones with a reference. Later
     * entries of other types join that group. Entries that appear before any group start each
     * become a single-entry group.
     */
    private void fillTelemetryGroups(List<ProbeGroup> probeGroups, List<TelemetryDescriptor> telemetries) {
        List<TelemetryDescriptor> currentGroup = null;
        boolean hasReference = false;
        // Group-start descriptors themselves join no group. Before the first group start,
        // hasReference is still false, so single-entry groups carry no reference.
        for (TelemetryDescriptor probeTelemetry : telemetries) {
            if (probeTelemetry.getType() == TelemetryDescriptor.TYPE_GROUP_START) {
                addGroup(currentGroup, probeGroups, hasReference);
                currentGroup = new ArrayList<>();
                hasReference = probeTelemetry.isStacked();
            } else if (currentGroup != null) {
                currentGroup.add(probeTelemetry);
            } else {
                ProbeGroup singleGroup
                    = new ProbeGroup (Collections.singletonList(probeTelemetry), hasReference, getSnapshotData());
                probeGroups.add(singleGroup);
                hasReference = false;
            }
        }

        // Flushes the last open group; addGroup ignores a null group, which happens when no entry
        // was a group start.
        addGroup(currentGroup, probeGroups, hasReference);
    }

    private void addGroup(List<TelemetryDescriptor> group,
                          List<ProbeGroup> probeGroups,
                          boolean containsReference) {
        if (group != null) {
            ProbeGroup probeGroup = new ProbeGroup(group, containsReference, getSnapshotData());
            probeGroups.add(probeGroup);
        }
    }

    private ProbeTelemetriesData.ProbeEntry findProbeData(String probeName, ProbeTelemetriesData probeTelemetriesData) {
        // Linear match by probe name; null when absent.
        for (ProbeTelemetriesData.ProbeEntry probeEntry : probeTelemetriesData.getEntries())
            if (probeEntry.getProbeName().equals(probeName))
                return probeEntry;

        return null;
    }

    @Override
    public CommandResult execute(Command command, Streamable argument) {
        // Clearing result first keeps a previous command's result from being returned. The pending
        // command and new latch must be in place before the command starts, since its response may
        // arrive before snapshotData.execute returns.
        result = null;
        pendingCommand = command;
        prepareLatch();
        snapshotData.execute(command, argument);
        awaitLatch();
        // An error raised while waiting becomes an unchecked exception naming the command.
        if (failed)
            throw new RuntimeException("an error occurred during execution of command " + command.getName());
        return result;
    }



    public long getTimestamp() {
        return snapshotData.getTimestamp();
    }

    public long getDuration() {
        return snapshotData.getDuration();
    }

    private void prepareLatch() {
        // A one-count latch: a single countDown releases the waiter.
        loadLatch = new CountDownLatch(1);
    }

    private void awaitLatch() {
        try {
            // On interruption the trace is printed and the wait ends early. await clears the
            // interrupt status, and the caller then sees whatever result is set, possibly null.
            loadLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void comEventRaised(CommEvent event) {
        switch (event.getType()) {
        case PROGRESS_INFO:
            onProgress(event);
            break;
        case DATA_AVAILABLE:
            onDataAvailable(event);
            break;
        case UNRECOVERABLE_ERROR:
            // Releases the waiter, which then sees failed and throws; other event types are
            // ignored.
            failed = true;
            loadLatch.countDown();
            break;
        }
    }

    private void onDataAvailable(CommEvent event) {
        CommandResult response = event.getResponse();
        // Unrequested probe descriptions are dropped without releasing the latch.
        if (pendingCommand != Command.GET_PROBE_DESCRIPTIONS && response instanceof ProbeDescriptions)
            return;

        // Unrequested thread descriptions are applied to the model at once, and they also leave
        // the latch alone.
        if (pendingCommand != Command.THREAD_DESCRIPTIONS && response instanceof ThreadDescriptions) {
            applyThreads((ThreadDescriptions) response);
            return;
        }

        // A load response answers initialize's wait; its failure state sets failed, and its
        // summary is kept.
        if (response instanceof LoadResponse) {
            LoadResponse loadResponse = (LoadResponse) response;
            summary = loadResponse.getLoadResult();
            failed =  response.isFailed();
        } else {
            result = response;
        }
        loadLatch.countDown();
    }

    private void onProgress(CommEvent event) {
        // Re-raises the progress with this session as the source.
        if (listener != null)
            listener.progress(new ProgressInfo(this, event.getCurrent(), event.getTotal(), event.getMessage()));
    }

    @Override
    public boolean isReady() {
        return snapshotData.isComplete();
    }

    @Override
    public SnapshotData getSnapshotData() {
        return snapshotData;
    }

    public LoadResponse.LoadResult getSummary() {
        // Null until a load response has been received.
        return summary;
    }

    /**
     * Returns the class tree for this snapshot.
     *
     * @return the class tree
     */
    public ClassTree getClassTree() {
        return snapshotData.getClassTree();
    }
}
