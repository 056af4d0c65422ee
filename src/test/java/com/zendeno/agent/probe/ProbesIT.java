/*
 * Integration tests that run the nested App in a child JVM started with the agent, then check the
 * lines it prints. run writes the Orders probe configuration through Shop.configureOrders and a
 * properties file that turns on call tree recording with Shop as the inclusive filter. It then
 * starts the child with config pointing at the temporary directory and id it. Each test passes a
 * mode that App.main switches on: the mode drives Shop calls, reads the collector's data back
 * through AnnotationHandler or the probe's own writers, parses those binary layouts and prints a
 * summary for contains or regex checks.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.java.Transformer;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.collection.ConcurrentHashMap;
import com.zendeno.agent.util.collection.LongToLongHashMap;
import com.zendeno.agent.util.collection.pcj.IntArrayList;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Shop;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The probe framework in JVMs started with the built agent jar, with the custom probe "Orders" of
 * Shop.configureOrders. The App below runs there and prints what the tests check.
 */
class ProbesIT {
    /**
     * Binary name with $ for the nested class, because the child JVM is given it as its main
     * class.
     */
    private static final String APP = "com.zendeno.agent.probe.ProbesIT$App";
    /**
     * Serves as the inclusive filter in the properties file and as the class whose method id the
     * threads mode looks up.
     */
    private static final String SHOP = Shop.class.getName();

    /**
     * A fresh directory for each test holds the probe configuration and properties that the agent
     * reads through config=.
     */
    @TempDir
    File dir;

    /**
     * Starts one child per call, so each test gets its own agent state; caps goes to
     * Shop.configureOrders, as in payloadCap="2".
     */
    private String run(String mode, String caps) throws Exception {
        Shop.configureOrders(dir, caps);
        // The file name encodes the same id, it, that the agent option passes, which pairs these
        // settings with that agent run.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(),
                "recordCallTree=true\ninclusiveFilters=" + SHOP + "\n");
        // The child gets a 64 MB heap; try-with-resources closes it even when an assertion fails.
        try (ChildJvm app = new ChildJvm(Arrays.asList(ChildJvm.javaagent("config=" + dir + ",id=it"), "-Xmx64m"), APP, mode)) {
            String output = app.finish();
            // App prints done only after its mode ends without throwing, so this catches failures
            // in the child and reports its whole output.
            assertTrue(output.contains("done"), output);
            return output;
        }
    }

    @Test
    void recordsEventsHotspotsAndTelemetrySwitchedByCommands() throws Exception {
        // Three orders fall in one telemetry tick, giving sum 3. The recording line shows the four
        // flags reported after the command with both flags false. Only order c, placed after
        // recording was switched back on with events, is expected among the events.
        String output = run("record", "");
        assertTrue(output.contains("telemetry Orders sum 3"), output);
        assertTrue(output.contains("recording Orders false true true true"), output);
        assertTrue(output.contains("events [10 order c]\n"), output);
    }

    @Test
    void mergesPayloadsAcrossCallTreesAndCapsThem() throws Exception {
        // With payloadCap 2, orders a (three calls over two threads), b and c should give two call
        // trees. The expected list keeps a and c, and b's single call is counted under [Earlier
        // calls].
        String output = run("merge", "payloadCap=\"2\"");
        assertTrue(output.contains("call trees 2\n"), output);
        assertTrue(output.contains("payloads [[Earlier calls] 1, order a 3, order c 1]"), output);
    }

    @Test
    void capsEventsInOrderAndSumsTrackingPerTick() throws Exception {
        // Five orders with eventCap 3 keep only the last three, newest first. After the tracking
        // command the values end in 2 then 1, the orders per tick, after any zero ticks.
        String output = run("events", "eventCap=\"3\"");
        assertTrue(output.contains("events [10 order 5, 10 order 4, 10 order 3]"), output);
        assertTrue(output.matches("(?s).*tracking HOTSPOT \\[(0, )*2, 1\\]\n.*"), output);
    }

    @Test
    void interceptorsActOnTheApplicationsCalls() throws Exception {
        // The site pattern is C1, a base-36 token and the Shop method id that App printed. The
        // thread site then ends in 1 and the executor site in 0, and the two slow calls should
        // give two exceptional runs.
        String output = run("threads", "");
        // The greedy (?s).* on both sides of the group cuts the whole output down to the id
        // printed after app method.
        String site = "C1:[0-9a-z]+:" + output.replaceAll("(?s).*app method ([0-9a-z]+).*", "$1");
        assertTrue(output.matches("(?s).*thread site " + site + ":1\n.*"), output);
        assertTrue(output.matches("(?s).*executor site " + site + ":0\n.*"), output);
        assertTrue(output.contains("worker started by main: true"), output);
        assertTrue(output.contains("sleeping true then false"), output);
        assertTrue(output.contains("exceptional runs 2"), output);
    }

    @Test
    void loadsACustomProbeFromTheConfiguration() throws Exception {
        // The meta data is checked after passing through getMetaData and putMetaData into a fresh
        // collector. The failure event comes before order a because events come out newest first.
        String output = run("custom", "");
        assertTrue(output.contains("meta data Orders 1 [Order] [Orders]"), output);
        assertTrue(output.contains("events [10 failed boom, 10 order a]"), output);
    }

    @Test
    void readsBackWhatTheWritersWrite() throws Exception {
        // open("db") leaves one open control object with additional data [true]. Two orders in one
        // tick give a telemetry array holding 2 followed by at least one zero from the sampling
        // with no orders, and hotspot order a with count 2.
        String output = run("save", "");
        assertTrue(output.contains("loaded events [1 conn db, 10 order a, 10 order a]"), output);
        assertTrue(output.contains("loaded open [conn db [true]]"), output);
        assertTrue(output.matches("(?s).*loaded telemetry \\[\\[(0, )*2(, 0)+\\]\\]\n.*"), output);
        assertTrue(output.contains("loaded hotspots [order a 2]"), output);
    }

    /**
     * Main class of the child JVM; it runs with the agent loaded and prints one line per checked
     * value.
     */
    public static class App {
        /**
         * Fetched once when App loads; every mode reads this collector's maps and its temporary
         * file.
         */
        static final JavaCollector collector = AnnotationHandler.getJavaCollector();

        /**
         * The Orders probe from the configuration, cast to the implementation whose writers the
         * modes call directly.
         */
        static ProbeContextImpl orders() {
            return (ProbeContextImpl) collector.nameToProbeContext.get("Orders");
        }

        /**
         * Serializes the probe name, the on flag, and then either the events flag or, when
         * tracking is given, the tracking info. The bytes go with the numeric command to
         * setProbeRecording.
         */
        static void command(String probe, int command, boolean on, boolean events, TrackingInfo tracking) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(probe);
            out.writeBoolean(on);
            if (tracking == null) {
                out.writeBoolean(events);
            } else {
                tracking.write(out);
            }
            AnnotationHandler.setProbeRecording(command, bytes.toByteArray());
        }

        /** The events and control objects as writeEvents wrote them, read with the descriptors that follow them. */
        static List<String> events(DataInput in, int[] openCount) throws Exception {
            // The additional data table comes first in the stream and is passed to both readers
            // below; Integer.MAX_VALUE is the limit given throughout.
            AdditionalDataInfo info = new AdditionalDataInfo(in, Integer.MAX_VALUE);
            // With no known descriptors, each id resolves to a Descriptor holding that id and null
            // text; the texts come from the descriptor list read last.
            DescriptorProvider ids = ids(new HashMap<>());
            // Two boolean-terminated lists of control objects; both add to openCount[0], which
            // tupleEvents discards.
            for (int list = 0; list < 2; list++) {
                while (in.readBoolean()) {
                    new ControlObjectInfo().read(in, ids, info, Integer.MAX_VALUE);
                    openCount[0]++;
                }
            }
            List<BaseProbeEvent> events = new ArrayList<>();
            // Events follow, each preceded by true and the list ended by false.
            while (in.readBoolean()) {
                events.add(BaseProbeEvent.read(in, null, ids, info, Integer.MAX_VALUE));
            }
            Map<Integer, String> texts = new HashMap<>();
            // The descriptors come after the events, so texts can only be matched by id once all
            // events are read.
            while (in.readBoolean()) {
                Descriptor descriptor = Descriptor.read(in);
                texts.put(descriptor.getId(), descriptor.getText());
            }
            List<String> result = new ArrayList<>();
            for (BaseProbeEvent event : events) {
                // Each event becomes its type and text, for example 10 order c; an id missing from
                // the trailing list gives null.
                result.add(event.getType() + " " + texts.get(event.getDescriptor().getId()));
            }
            return result;
        }

        static DescriptorProvider ids(Map<Integer, Descriptor> known) {
            // By id, returns the known descriptor or else a new one with null text; by text,
            // returns AnnotationHandler's descriptor for it.
            return new DescriptorProvider() {
                public Descriptor getDescriptor(int id) {
                    return known.getOrDefault(id, new Descriptor(id, null));
                }

                public Descriptor getDescriptor(String text) {
                    return AnnotationHandler.getDescriptor(text);
                }
            };
        }

        /**
         * The path goes to getTupleData as bytes; the data is then parsed with events and the open
         * control object count is dropped.
         */
        static List<String> tupleEvents(String probe) throws Exception {
            File file = File.createTempFile("probe", ".bin");
            AnnotationHandler.getTupleData(collector, probe, file.getPath().getBytes());
            // the collector keeps the name of its first temporary file
            try (DataInputStream in = new DataInputStream(new FileInputStream(collector.tempFileName))) {
                return events(in, new int[1]);
            }
        }

        /** Prints the sum of each probe's first telemetry as the agent sends it. */
        static void printTelemetry() throws Exception {
            // Same pattern as tupleEvents: the path is passed as bytes, and the collector's
            // temporary file is read.
            File file = File.createTempFile("telemetry", ".bin");
            AnnotationHandler.getTelemetryData(collector, file.getPath().getBytes());
            try (DataInputStream in = new DataInputStream(new FileInputStream(collector.tempFileName))) {
                // A leading count is skipped, followed by that many ints.
                for (int i = in.readInt(); i > 0; i--) {
                    in.readInt();
                }
                // Per probe: the name, a skipped int, the int arrays of which only the first is
                // summed, and a trailing boolean. In record mode, a, a and x in one tick sum to 3.
                while (in.readBoolean()) {
                    String name = in.readUTF();
                    in.readInt();
                    IntArrayList values = ProbeContextImpl.readIntArrays(in)[0];
                    int sum = 0;
                    for (int i = 0; i < values.size(); i++) {
                        sum += values.get(i);
                    }
                    System.out.println("telemetry " + name + " sum " + sum);
                    in.readBoolean();
                }
            }
        }

        /** The probe's events, telemetry and hotspots as its writers write them for a snapshot, read back as a snapshot reads them. */
        public static SnapshotProbeContextImpl load(ProbeContextImpl probe) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Gathers the descriptors that writeEvents adds; the hotspot payload descriptors are
            // added below, so every id in the stream can be resolved when loading.
            Set descriptors = new HashSet();
            // The three writers append to one stream in this order: events, telemetries, hotspot
            // entries.
            probe.writeEvents(out, new byte[8], null, false, descriptors);
            probe.writeTelemetries(out, false);
            probe.saveHotspotEntries(out);
            Map<Integer, Descriptor> known = new HashMap<>();
            for (Object payload : probe.getHotspotPayloads()) {
                descriptors.add(((com.zendeno.agent.probe.payload.BasePayloadInfo) payload).getDescriptor());
            }
            for (Object descriptor : descriptors) {
                known.put(((Descriptor) descriptor).getId(), (Descriptor) descriptor);
            }
            // Maps this thread's id to itself, so loaded events from main keep its id and main can
            // tell them from events of any other thread.
            LongToLongHashMap threads = new LongToLongHashMap();
            long thread = InstrumentationCallee.getThreadManager().threadId;
            threads.put(thread, thread);
            SnapshotProbeContextImpl loaded = new SnapshotProbeContextImpl();
            loaded.load(new PointerDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), threads, ids(known), Integer.MAX_VALUE);
            return loaded;
        }

        /**
         * args[0] picks the mode; each branch prints its own lines, and every mode ends with done.
         */
        public static void main(String[] args) throws Exception {
            Shop app = new Shop();
            if (args[0].equals("record")) {
                // Holding the lock on telemetryTimes keeps any other code that locks it out
                // between the two doSampling calls. The three orders therefore land in one tick,
                // and their sum, 3, is expected.
                synchronized (collector.telemetryTimes) {
                    AnnotationHandler.doSampling();
                    app.order("a");
                    app.order("a");
                    app.order("x");
                    AnnotationHandler.doSampling();
                }
                printTelemetry();
                // Command 87 with recording off and no events; order b is placed while it is off,
                // and then the recording state is read back.
                command("Orders", 87, false, false, null);
                app.order("b");
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(AnnotationHandler.getProbeRecording()));
                // Each entry is true, a probe name and four booleans, printed in stream order.
                while (in.readBoolean()) {
                    System.out.println("recording " + in.readUTF() + " " + in.readBoolean() + " " + in.readBoolean() + " "
                            + in.readBoolean() + " " + in.readBoolean());
                }
                // The same command with both flags on; order c is then the only event expected.
                command("Orders", 87, true, true, null);
                app.order("c");
                System.out.println("events " + tupleEvents("Orders"));
            } else if (args[0].equals("merge")) {
                // Four orders on main and one on a second thread: a is placed three times, and two
                // call trees are expected.
                for (String item : new String[]{"a", "b", "c", "a"}) {
                    app.order(item);
                }
                Thread thread = new Thread(() -> app.order("a"));
                thread.start();
                thread.join();
                // The call tree ids are copied into a long array because getBytes takes them that
                // way.
                Set ids = collector.callTreePayloadMap.keySet();
                long[] callTrees = new long[ids.size()];
                int n = 0;
                for (Iterator it = ids.iterator(); it.hasNext(); ) {
                    callTrees[n++] = ((Long) it.next()).longValue();
                }
                System.out.println("call trees " + n);
                // The result holds four boolean-led lists: ints, which are skipped; per payload a
                // short, id, count and five longs; records of the same 50-byte size, skipped
                // whole; and descriptors, matched to counts by id.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(AnnotationHandler.getBytes(collector, callTrees)));
                while (in.readBoolean()) {
                    in.readInt();
                }
                Map<Integer, Integer> counts = new HashMap<>();
                while (in.readBoolean()) {
                    in.readShort();
                    counts.put(in.readInt(), in.readInt());
                    in.skipBytes(5 * 8);
                }
                while (in.readBoolean()) {
                    in.skipBytes(2 + 4 + 4 + 5 * 8);
                }
                List<String> payloads = new ArrayList<>();
                while (in.readBoolean()) {
                    Descriptor descriptor = Descriptor.read(in);
                    payloads.add(descriptor.getText() + " " + counts.get(descriptor.getId()));
                }
                // Natural order makes the line independent of map order; [ sorts before lower-case
                // letters, so [Earlier calls] comes first.
                payloads.sort(null);
                System.out.println("payloads " + payloads);
            } else if (args[0].equals("events")) {
                // Five orders against eventCap 3; the expected list keeps 5, 4 and 3.
                for (int i = 1; i <= 5; i++) {
                    app.order(String.valueOf(i));
                }
                System.out.println("events " + tupleEvents("Orders"));
                // Command 90 tracks the COUNT of hotspot order a; the ticks that follow hold two
                // orders, then one.
                command("Orders", 90, true, false, new TrackingInfo(ProbeObjectType.HOTSPOT, ProbeValueType.COUNT, new String[]{"order a"}));
                synchronized (collector.telemetryTimes) {
                    AnnotationHandler.doSampling();
                    app.order("a");
                    app.order("a");
                    AnnotationHandler.doSampling();
                    app.order("a");
                    AnnotationHandler.doSampling();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The telemetries are written straight from the probe rather than fetched through
                // AnnotationHandler.
                orders().writeTelemetries(new DataOutputStream(bytes), false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                // The leading int and the probe's own int arrays are skipped. Each tracking entry
                // follows, with its TrackingInfo present only when the boolean before it is true.
                in.readInt();
                ProbeContextImpl.readIntArrays(in);
                while (in.readBoolean()) {
                    in.readInt();
                    TrackingInfo info = new TrackingInfo();
                    if (in.readBoolean()) {
                        info.read(in, Integer.MAX_VALUE);
                    }
                    in.readInt();
                    // Only the first array is printed, ending in 2, 1 for the ticks above.
                    IntArrayList values = ProbeContextImpl.readIntArrays(in)[0];
                    System.out.println("tracking " + info.getObjectType() + " " + values);
                }
            } else if (args[0].equals("threads")) {
                // Base 36 keeps the id short; the test splices it into the site patterns.
                System.out.println("app method " + Integer.toString(Transformer.getMethodId(SHOP), 36));
                Thread worker = new Thread(new Shop.Task());
                worker.setName("worker");
                // Shop.start starts the worker from main, so its ThreadManager is expected to hold
                // main's thread id as the parent.
                Shop.start(worker);
                worker.join();
                ThreadManager manager = InstrumentationCallee.getThreadManager(worker);
                System.out.println(manager.name + " started by main: " + (manager.parentThreadId == InstrumentationCallee.getThreadManager().threadId));
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // the invokeAll's call site ends with it, so the submit after it gets its own
                executor.invokeAll(new ArrayList<>());
                Shop.submit(executor, new Shop.Task());
                executor.shutdown();
                // Sleeps 600 ms. main checks at 300 ms, inside the sleep, and again after join, so
                // sleeping should read true then false.
                Thread sleeper = new Thread(new Runnable() {
                    public void run() {
                        try {
                            TimeUnit.MILLISECONDS.sleep(600);
                        } catch (InterruptedException e) {
                        }
                    }
                });
                sleeper.start();
                Thread.sleep(300);
                boolean sleeping = InstrumentationCallee.getThreadManager(sleeper).sleeping;
                sleeper.join();
                System.out.println("sleeping " + sleeping + " then " + InstrumentationCallee.getThreadManager(sleeper).sleeping);
                // The first takeEvents clears what earlier steps recorded, so the second returns
                // only the events from the two slow calls.
                InstrumentationCallee.takeEvents();
                app.slow();
                app.slow();
                long[] events = InstrumentationCallee.takeEvents();
                int runs = 0;
                // Events come in groups of four longs, with the type at offset 0 and the method id
                // at offset 2; only exceptional events of Shop's method are counted.
                for (int i = 0; i < events.length; i += 4) {
                    if (events[i] == InstrumentationCallee.EVENT_EXCEPTIONAL && events[i + 2] == Transformer.getMethodId(SHOP)) {
                        runs++;
                    }
                }
                System.out.println("exceptional runs " + runs);
            } else if (args[0].equals("custom")) {
                app.order("a");
                // fail throws IllegalStateException, which is caught so main continues to the
                // checks.
                try {
                    app.fail();
                } catch (IllegalStateException e) {
                }
                // A new collector with empty maps receives the running collector's meta data
                // through putMetaData, so the printed values are those after that round trip.
                JavaCollector snapshot = new JavaCollector(new ConcurrentHashMap(), null, new HashMap(), false);
                AnnotationHandler.putMetaData(snapshot, AnnotationHandler.getMetaData(collector, true), Integer.MAX_VALUE);
                MetaDataImpl metaData = ((ProbeContextImpl) snapshot.nameToProbeContext.get("Orders")).getMetaData();
                List<String> telemetries = new ArrayList<>();
                for (Object telemetry : metaData.getTelemetries()) {
                    telemetries.add(((TelemetryDescriptor) telemetry).getName());
                }
                System.out.println("meta data " + metaData.getName() + " " + metaData.getPayloadType() + " "
                        + Arrays.toString(metaData.getCustomTypeNames()) + " " + telemetries);
                System.out.println("events " + tupleEvents("Orders"));
            } else if (args[0].equals("save")) {
                // Creates the conn db control object, which stays open while the snapshot is
                // written.
                app.open("db");
                // Two orders fall between the first two samplings and none before the third,
                // giving a telemetry array with 2 and then 0.
                synchronized (collector.telemetryTimes) {
                    AnnotationHandler.doSampling();
                    app.order("a");
                    app.order("a");
                    AnnotationHandler.doSampling();
                    AnnotationHandler.doSampling();
                }
                SnapshotProbeContextImpl loaded = load(orders());
                long thread = InstrumentationCallee.getThreadManager().threadId;
                List<String> events = new ArrayList<>();
                for (com.zendeno.agent.probe.structures.ProbeEventCollection.ProbeDataIterator it = loaded.events.iterator(); it.hasNext(); ) {
                    BaseProbeEvent event = it.next();
                    // Events whose thread id differs from main's are marked; none are expected.
                    events.add(event.getType() + " " + event.getDescriptor().getText() + (event.getThreadId() == thread ? "" : " in another thread"));
                }
                // Sorted so the printed line does not depend on the snapshot's iteration order.
                events.sort(null);
                System.out.println("loaded events " + events);
                List<String> open = new ArrayList<>();
                for (Object info : loaded.openIdInfos.values()) {
                    open.add(((ControlObjectInfo) info).getDescriptor().getText() + " " + Arrays.toString(((ControlObjectInfo) info).getAdditionalData()));
                }
                System.out.println("loaded open " + open);
                List<String> telemetry = new ArrayList<>();
                for (IntArrayList values : loaded.telemetryArrays) {
                    telemetry.add(values.toString());
                }
                System.out.println("loaded telemetry " + telemetry);
                List<String> hotspots = new ArrayList<>();
                for (Object payload : loaded.getHotspotPayloads()) {
                    com.zendeno.agent.probe.payload.BasePayloadInfo info = (com.zendeno.agent.probe.payload.BasePayloadInfo) payload;
                    hotspots.add(info.getDescription() + " " + info.getCount());
                }
                System.out.println("loaded hotspots " + hotspots);
            }
            System.out.println("done");
        }
    }
}
