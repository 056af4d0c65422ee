/*
 * Writes a snapshot file into a temporary directory with one result per command, then reads it
 * back through SnapshotSession. Apart from the probe descriptions and probe telemetries, the
 * results are empty or minimal. Both probes share the same descriptor layout and the same sample
 * series and differ only in their offset into the shared time series, so the first test checks
 * that each probe gets its own dates. The second test flips one bit of the written file and
 * expects opening to fail.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.java.JavaAgentRecordParameters;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.data.series.SampleSeries;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.Settings;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.comm.commands.Configuration;
import com.zendeno.core.comm.commands.CallStackData;
import com.zendeno.core.comm.commands.MethodStatistics;
import com.zendeno.core.comm.commands.MonitorEventData;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.ProbeTelemetriesData;
import com.zendeno.core.comm.commands.SnapshotInfo;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.comm.data.CpuCallTreeData;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.HeapStructure;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.data.SnapshotHeader;
import com.zendeno.core.model.ProbeTelemetry;
import com.zendeno.core.model.probes.ProbeGroup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Snapshot files written as the agent writes them, with probes, read by the session.
 */
class SnapshotSessionTest {
    @TempDir
    File dir;

    /**
     * Only the type, name and stacked flag vary between the descriptors built here.
     */
    private static TelemetryDescriptor telemetry(int type, String name, boolean stacked) {
        return new TelemetryDescriptor(type, 0, name, Unit.PLAIN, 1, "", false, stacked);
    }

    /**
     * The two group starts split the other descriptors into the stacked Operations group, holding
     * Reads and Writes, and the plain Open group, holding Open Files.
     */
    private static Probe probe(String name) {
        return new Probe(name, Arrays.asList(
            telemetry(TelemetryDescriptor.TYPE_GROUP_START, "Operations", true),
            telemetry(TelemetryDescriptor.TYPE_COUNT, "Reads", false),
            telemetry(TelemetryDescriptor.TYPE_COUNT, "Writes", false),
            telemetry(TelemetryDescriptor.TYPE_GROUP_START, "Open", false),
            telemetry(TelemetryDescriptor.TYPE_OPEN_CONTROL_OBJECTS, "Open Files", false)), new SnapshotProbeContextImpl());
    }

    private static ProbeTelemetriesData.ProbeEntry entry(String name, int offset) {
        // In the assertions below, the three series turn up in order as Reads, Writes and Open
        // Files.
        return new ProbeTelemetriesData.ProbeEntry(name, offset, new SampleSeries[] {
            new SampleSeries(new int[] {1, 2}), new SampleSeries(new int[] {10, 20}), new SampleSeries(new int[] {7, 8})});
    }

    private File write() throws Exception {
        Map<Command, CommandResult> results = new EnumMap<>(Command.class);
        results.put(Command.GET_CLASSES, new ClassInfo(Collections.singletonMap("a.B", 0), Collections.emptyMap()));
        results.put(Command.THREAD_DESCRIPTIONS, new ThreadDescriptions(Collections.emptyList(), new HeapStructure[0]));
        results.put(Command.TELEMETRY_DATA, new TelemetryData(new HeapStructure[0], Collections.emptyList()));
        results.put(Command.GET_PROBE_DESCRIPTIONS, new ProbeDescriptions(Arrays.asList(probe("file"), probe("socket"))));
        // The offsets 0 and 1 index into this shared time series, so socket's samples start one
        // step after file's.
        results.put(Command.GET_PROBE_TELEMETRIES_DATA, new ProbeTelemetriesData(new SampleSeries(new int[] {0, 1, 2}),
            Arrays.asList(entry("file", 0), entry("socket", 1))));
        results.put(Command.METHOD_STATISTICS, new MethodStatistics());
        results.put(Command.HEAP_HISTOGRAM, new TotalHeapUsage());
        results.put(Command.CALL_STACKS, new CallStackData());
        results.put(Command.MONITOR_EVENTS, new MonitorEventData());
        results.put(Command.CPU_CALL_TREE, new CpuCallTreeData(new CallTreeSection(Collections.emptyMap(), new CallTree(0, (short) 0))));
        results.put(Command.ALLOCATIONS, new AllocationTreeData(Collections.emptyMap(), new CallTree(0, (short) 0), new CallTree(0, (short) 0)));
        File file = new File(dir, "probes.jfs");
        SnapshotFiles.write(file, new SnapshotHeader(1_000_000, 3000), new SnapshotInfo("probes", 1),
            new Settings(new Properties()), new Configuration(new JavaAgentRecordParameters()), results,
            new CallTreeSection(Collections.emptyMap(), new CallTree(0, (short) 0)));
        return file;
    }

    @Test
    void loadsEachProbeTelemetryWithItsOwnSeries() throws Exception {
        SnapshotSession session = SnapshotSession.open(write(), "UTC");
        session.loadProbes();
        for (String name : new String[] {"file", "socket"}) {
            int offset = name.equals("file") ? 0 : 1;
            List<ProbeGroup> groups = session.getModel().getOrCreateProbe(name, null).getGroups();
            assertEquals(2, groups.size());
            Map<Integer, ProbeTelemetry> operations = groups.get(0).getEntries();
            // The stacked group's reference is the point-by-point sum of its members: 1+10 = 11
            // and 2+20 = 22. The probe name is the failure message, so a failure reports which
            // probe broke.
            assertArrayEquals(new int[] {11, 22}, groups.get(0).getReference().getValues(), name);
            assertArrayEquals(new int[] {1, 2}, operations.get(1).getValues(), name);
            assertArrayEquals(new int[] {10, 20}, operations.get(2).getValues(), name);
            // The dates are {100, 101} for file and {101, 102} for socket: the offset shifts the
            // same two samples one step later.
            assertArrayEquals(new int[] {100 + offset, 101 + offset}, operations.get(2).getDates(), name);
            // The Open group is not stacked and has no reference series.
            assertNull(groups.get(1).getReference());
            assertArrayEquals(new int[] {7, 8}, groups.get(1).getEntries().get(0).getValues(), name);
        }
    }

    @Test
    void refusesACorruptedFile() throws Exception {
        File file = write();
        try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
            // Reads the middle byte and writes it back with its lowest bit flipped. The second
            // seek is needed because the read moved the file pointer on by one byte.
            access.seek(file.length() / 2);
            int b = access.read();
            access.seek(file.length() / 2);
            access.write(b ^ 1);
        }
        // open itself must notice the change and throw, not return a session.
        assertThrows(SnapshotException.class, () -> SnapshotSession.open(file, "UTC"));
    }
}
