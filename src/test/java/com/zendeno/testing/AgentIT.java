/*
 * Starts child JVMs with the built agent jar and checks what the agent does in them. Each test
 * writes files into the temporary directory, starts one of the nested main classes through
 * profiled, and reads the child's output lines. The tests check instrumentation and call stacks, a
 * saved snapshot opened with SnapshotSession, live commands on the agent port, threshold triggers,
 * dumps and serial version UID computation. Tests whose child prints its own result read all of
 * its output with finish().
 */
package com.zendeno.testing;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.java.DumpCreator;
import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JavaAgentRecordParameters;
import com.zendeno.agent.java.JvmtiRecordParameters;
import com.zendeno.agent.java.Transformer;
import com.zendeno.agent.java.trigger.CpuTrigger;
import com.zendeno.agent.java.trigger.HeapTrigger;
import com.zendeno.agent.java.trigger.JFalconHprofAction;
import com.zendeno.agent.java.trigger.JFalconRecordDataAction;
import com.zendeno.agent.java.trigger.JFalconThreadDumpAction;
import com.zendeno.agent.probe.SnapshotProbeContextImpl;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.agent.triggers.ThresholdTrigger;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.PointerDataOutputStream;
import com.zendeno.agent.util.SUIDCalculator;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.commands.ClassInfo;
import com.zendeno.core.comm.commands.ProbeDescriptions;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.comm.commands.ThreadDescriptions;
import com.zendeno.core.comm.files.SnapshotFiles;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.model.ProbeTelemetry;
import com.zendeno.core.snapshot.SnapshotSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent's jobs in JVMs started with the built agent jar. The main classes below run there.
 */
class AgentIT {
    @TempDir
    File dir;

    private ChildJvm profiled(Class<?> main, String... jvmArgs) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(ChildJvm.javaagent("config=" + dir + ",id=it,port=0"),
                "-Djava.io.tmpdir=" + dir, "-Xmx64m"));
        // Extra JVM arguments come after the agent's.
        args.addAll(Arrays.asList(jvmArgs));
        return new ChildJvm(args, main.getName());
    }

    private File settings() {
        return new File(dir, Base64.encodeForFiles("it") + ".properties");
    }

    /**
     * Takes the text after the last " in ". For example, "ZendeNo> Saved telemetry in /t/a.snp"
     * gives /t/a.snp.
     */
    private static File saved(String line) {
        return new File(line.substring(line.lastIndexOf(" in ") + 4));
    }

    @Test
    void instrumentsTheFilteredClassesAndTracksTheirCallStacks() throws Exception {
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // The AgentIT$ filter takes in all nested classes, and overheadClasses names Overhead.
        Files.writeString(settings().toPath(), "recordCallTree=true\ninclusiveFilters=" + AgentIT.class.getName()
                + "$\noverheadClasses=" + Overhead.class.getName() + "\n");
        try (ChildJvm app = profiled(Outer.class)) {
            String output = app.finish();
            assertTrue(output.contains("ZendeNo> Loading configuration from"), output);
            assertTrue(output.contains("Inner runs in " + Inner.class.getName()), output);
            // Overhead's call reports Outer, so Overhead's method is not on the tracked stack.
            assertTrue(output.contains("Overhead runs in " + Outer.class.getName()), output);
            // After the exception from Inner.fail, Outer is again on top, so the stack was
            // unwound.
            assertTrue(output.contains("Outer runs in " + Outer.class.getName()), output);
        }
    }

    @Test
    void recordsASnapshotThatTheSessionOpens() throws Exception {
        Shop.configureOrders(dir, "");
        Files.writeString(settings().toPath(), "recordCallTree=true\ninclusiveFilters=" + Recording.class.getName()
            + "," + Work.class.getName() + "\n");
        try (ChildJvm app = profiled(Recording.class)) {
            // Waits for the saved telemetry line and opens the snapshot it names, passing the
            // "UTC" argument.
            SnapshotSession session = SnapshotSession.open(saved(app.readUntil("ZendeNo> Saved telemetry")), "UTC");
            assertEquals("telemetry", session.getSnapshotInfo().getName());
            assertEquals(app.pid(), session.getSettings().getProperty("pid"));
            assertTrue(session.getConfiguration().getRecordParameters().isRecordCallTree());
            session.loadClasses();
            // The class tree holds one node for each package segment, and the nested class ends up
            // as a class node under testing.
            assertTrue(session.getClassTree().getChild("com").getChild("zendeno").getChild("testing")
                .getChild("AgentIT$Recording").isClass());
            session.loadThreads();
            assertTrue(session.getModel().getThreadRecords().stream().anyMatch(t -> t.getInfo().getName().equals("main")));
            List<TelemetryData.TelemetryEntry> samples = session.getTelemetryData();
            // three seconds recorded
            assertTrue(samples.size() >= 2 && samples.size() <= 4, "samples: " + samples.size());
            assertTrue(samples.get(0).getHeapSize() > 0);
            session.notifyDataAvailable();
            assertTrue(session.getModel().getStructures().stream().anyMatch(h -> h.getName().equals("CPU usage")));
            session.loadProbes();
            assertEquals("Orders", session.getProbe("Orders").getTelemetries().get(0).getName());
            ProbeTelemetry orders = session.getModel().getOrCreateProbe("Orders", null).getGroups().get(0).getEntries().get(0);
            // The two orders add up to 2 across all telemetry values.
            assertEquals(2, IntStream.of(orders.getValues()).sum());
            SnapshotProbeContextImpl context = (SnapshotProbeContextImpl) session.getProbe("Orders").getContext();
            List<String> events = new ArrayList<>();
            for (ProbeEventCollection.ProbeDataIterator it = context.getEvents().iterator(); it.hasNext(); ) {
                BaseProbeEvent event = it.next();
                events.add(event.getType() + " " + event.getDescriptor().getText() + " in "
                    + session.getModel().findThread(event.getThreadId()).getInfo().getName());
            }
            // The strings are sorted, so the order in which events were recorded does not matter.
            // One event is for the connection, and one each for the two orders.
            assertEquals("[1 conn db in main, 10 order a in main, 10 order a in main]", events.stream().sorted().toList().toString());
            BasePayloadInfo hotspot = (BasePayloadInfo) context.getHotspotPayloads().iterator().next();
            // The hotspot joins both orders of "a" into a single payload with count 2.
            assertEquals("order a 2", hotspot.getDescription() + " " + hotspot.getCount());
            CallTree recording = session.getSnapshotData().getCallTree().getChild(0);
            // Call tree ids are indexes into the snapshot's string table.
            assertEquals(Recording.class.getName(), session.getStringTable().get((int) recording.getId()));
            CallTree work = recording.getChild(0);
            assertEquals(Work.class.getName(), session.getStringTable().get((int) work.getId()));
            // Work sleeps 10 ms in a loop, so the recording holds more than 10 calls.
            assertTrue(work.getCount() > 10 && work.getValue() > 0, work.getCount() + " calls");
        }
    }

    @Test
    void answersTheCommandsLiveOnItsPort() throws Exception {
        Shop.configureOrders(dir, "");
        try (ChildJvm app = profiled(ChildJvm.Sleeper.class)) {
            app.readUntil("started");
            JvmDescriptor descriptor = new JvmDescriptor(app.pid(), "");
            AgentCommunication communication = new AgentCommunication(JvmInfo.fromDescriptor(descriptor).getPort());
            assertTrue(JvmInfo.fromDescriptor(descriptor).isConnected());
            ThreadDescriptions threads = (ThreadDescriptions) communication.execute(Command.THREAD_DESCRIPTIONS, null);
            assertTrue(threads.getThreads().stream().anyMatch(t -> t.getName().equals("main")));
            ClassInfo classes = (ClassInfo) communication.execute(Command.GET_CLASSES, null);
            assertTrue(classes.getClasses().containsKey(ChildJvm.Sleeper.class.getName()));
            // Waits 1.5 s, so that the telemetry has entries to report.
            Thread.sleep(1500);
            TelemetryData telemetry = (TelemetryData) communication.execute(Command.TELEMETRY_DATA, null);
            assertTrue(telemetry.getEntries().size() > 0 && telemetry.getStructures().length > 4);
            assertEquals("Orders", ((ProbeDescriptions) communication.execute(Command.GET_PROBE_DESCRIPTIONS, null)).getProbes().get(0).getName());
            communication.close();
        }
    }

    @Test
    void firesTheActionsOfThresholdTriggers() throws Exception {
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // This system property lets the JVM attach to itself.
        try (ChildJvm app = profiled(Triggers.class, "-Djdk.attach.allowAttachSelf=true")) {
            // The three saved files may arrive in any order, so each line is classified by its
            // text.
            for (int i = 0; i < 3; i++) {
                String line = app.readUntil("ZendeNo> Saved ");
                assertNotNull(line);
                File file = saved(line);
                if (line.contains("heap dump")) {
                    // The heap dump must start with the HPROF header, "JAVA PROFILE".
                    assertTrue(new String(Files.readAllBytes(file.toPath()), 0, 12).startsWith("JAVA PROFILE"));
                } else if (line.contains("thread dump for the inbox")) {
                    assertTrue(Files.readString(file.toPath()).contains("\"main\""));
                } else {
                    assertTrue(line.contains("recorded data") && SnapshotFiles.isValidSnapshot(file), line);
                }
            }
            // The parameters the child received are written back into the settings file.
            assertTrue(Files.readString(settings().toPath()).contains("inclusiveFilters=com.example."));
        }
    }

    @Test
    void writesHeapHistogramAndThreadDump() throws Exception {
        try (ChildJvm app = profiled(Dumps.class, "-Djdk.attach.allowAttachSelf=true")) {
            String output = app.finish();
            assertTrue(output.contains("histogram has String: true"), output);
            assertTrue(output.contains("thread dump has main: true"), output);
        }
    }

    @Test
    void computesTheSerialVersionUidOfTheJdk() throws Exception {
        try (ChildJvm app = profiled(Suids.class)) {
            String output = app.finish();
            assertTrue(output.contains("with initializer: true"), output);
            assertTrue(output.contains("without initializer: true"), output);
        }
    }

    /**
     * Prints the class of the method on top of the thread's call stack; not instrumented.
     */
    static void print(String where) {
        // Reads the id of the current method from the agent's thread manager, and Transformer
        // turns it into a method name.
        int method = InstrumentationCallee.getThreadManager().getCurrentMethod();
        System.out.println(where + " runs in " + Transformer.getMethodName(method));
    }

    public static class Outer {
        public static void main(String[] args) {
            Inner.print();
            Overhead.print();
            try {
                Inner.fail();
            } catch (IllegalStateException expected) {
            }
            AgentIT.print("Outer");
        }
    }

    public static class Inner {
        static void print() {
            AgentIT.print("Inner");
        }

        static void fail() {
            throw new IllegalStateException();
        }
    }

    public static class Overhead {
        static void print() {
            AgentIT.print("Overhead");
        }
    }

    public static class Recording {
        public static void main(String[] args) throws Exception {
            JvmtiRecordParameters parameters = new JvmtiRecordParameters();
            // Records for 3 seconds while the Work loop runs for 5, so the loop outlasts the
            // recording.
            parameters.setRecordingTime(3);
            JFalconRecorder.recordJvmti(-1, "telemetry", parameters);
            Shop shop = new Shop();
            // One connection and two orders give the probe events that the snapshot test expects.
            shop.open("db");
            shop.order("a");
            shop.order("a");
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                Work.run();
            }
            // Keeps the JVM alive while the snapshot is saved and read.
            Thread.sleep(60000);
        }
    }

    public static class Work {
        static void run() throws InterruptedException {
            Thread.sleep(10);
        }
    }

    public static class Triggers {
        public static void main(String[] args) throws Exception {
            JavaAgentRecordParameters parameters = new JavaAgentRecordParameters(false);
            parameters.setInclusiveFilters(new String[]{"com.example."});
            // The heap trigger's threshold is 0. It has two actions: a heap dump and a thread
            // dump.
            HeapTrigger heap = new HeapTrigger(ThresholdTrigger.CONDITION_ABOVE, 0, 60000);
            heap.getActions().add(new JFalconHprofAction("heap dump", false));
            heap.getActions().add(new JFalconThreadDumpAction("thread dump", true));
            // The CPU trigger fires on values below 101, and its only action records data for 1
            // second.
            CpuTrigger cpu = new CpuTrigger(ThresholdTrigger.CONDITION_BELOW, 101, 60000);
            JFalconRecordDataAction record = new JFalconRecordDataAction("recorded data", false);
            record.getJvmtiRecordParameters().setRecordingTime(1);
            cpu.getActions().add(record);
            parameters.getTrigger().add(heap);
            parameters.getTrigger().add(cpu);
            // the settings reach the agent as the frontend writes them
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Writes and reads with the same argument, 1, so that the parameters survive the round
            // trip.
            parameters.writeCustom(new PointerDataOutputStream(bytes), 1);
            JavaAgentRecordParameters received = new JavaAgentRecordParameters();
            received.readCustom(new PointerDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
            Agent.setRecordParameters(received);
            Thread.sleep(60000);
        }
    }

    public static class Dumps {
        public static void main(String[] args) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DumpCreator.heapHisto(new DataOutputStream(bytes));
            DumpCreator.threadDump(new DataOutputStream(bytes));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            boolean string = false;
            // The stream holds a class count, then two longs and a UTF name for each class, and
            // finally a length-prefixed thread dump.
            for (int i = in.readInt(); i > 0; i--) {
                long instances = in.readLong();
                long size = in.readLong();
                string |= in.readUTF().equals("java.lang.String") && instances > 0 && size > 0;
            }
            byte[] dump = new byte[in.readInt()];
            in.readFully(dump);
            System.out.println("histogram has String: " + string);
            System.out.println("thread dump has main: " + new String(dump).contains("\"main\""));
        }
    }

    public static class Suids {
        public static void main(String[] args) {
            System.out.println("with initializer: " + sameSuid(WithInitializer.class));
            System.out.println("without initializer: " + sameSuid(WithoutInitializer.class));
        }

        private static boolean sameSuid(Class<?> c) {
            // The agent's calculation must match the default that ObjectStreamClass computes.
            return SUIDCalculator.computeDefaultSUID(c) == ObjectStreamClass.lookup(c).getSerialVersionUID();
        }
    }

    /**
     * The static field's initializer gives the class a static initializer, which counts toward the
     * default serial version UID.
     */
    public static class WithInitializer implements Serializable {
        static final List<String> NAMES = new ArrayList<>();
        protected int count;
    }

    /**
     * This class has no static initializer, but it has a public method, which also counts toward
     * the UID.
     */
    public static class WithoutInitializer implements Serializable {
        protected int count;

        public void add() {
        }
    }
}
