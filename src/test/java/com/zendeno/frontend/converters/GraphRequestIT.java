/*
 * Runs one profiler graph request end to end against a live agent. Each test starts a child JVM
 * with the agent and a settings file written into the temporary directory, connects to the agent's
 * port, and sends a request through GraphRequestDispatcher. The answer is the first DataCommand
 * the dispatcher passes to its callback, and the test waits at most 30 seconds for it. The tests
 * cover the CPU method graph, the JDBC probe graph, the allocation graph, and the error returned
 * when no call tree was recorded. The nested classes at the end are the main classes that run in
 * the child JVM.
 */
package com.zendeno.frontend.converters;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.zendeno.agent.Agent;
import com.zendeno.agent.java.Base64;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.core.comm.AgentCommunication;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.integrations.commands.DataCommand;
import com.zendeno.integrations.commands.DataRequestCommand;
import com.zendeno.integrations.commands.Liveness;
import com.zendeno.integrations.commands.ThreadStatus;
import com.zendeno.integrations.data.ClassDescriptor;
import com.zendeno.integrations.data.MethodDescriptor;
import com.zendeno.integrations.data.MethodGraph;
import com.zendeno.integrations.serialization.SerializationConfig;
import com.zendeno.agent.comm.CommParameters;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Shop;
import kotlin.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IDE's graph requests, served from the call tree of a live agent.
 */
class GraphRequestIT {
    /**
     * CALLS is the child's main class in cpuGraph, and WORK is its only inclusive filter.
     */
    private static final String CALLS = "com.zendeno.frontend.MethodStatisticsIT$Calls";
    private static final String WORK = "com.zendeno.frontend.MethodStatisticsIT$Work";

    /**
     * A new directory for each test. It holds the settings, configuration and probe files, and the
     * agent receives it as its config argument.
     */
    @TempDir
    File dir;

    /**
     * Adds the inclusive filter after the caller's settings. With an empty argument the settings
     * hold only the filter, so recordCallTree is absent, which the error test relies on.
     */
    private DataCommand<?> cpuGraph(String settings) throws Exception {
        Shop.configureOrders(dir, "");
        return graph(CALLS, settings + "inclusiveFilters=" + WORK + "\n", new DataRequestCommand.CpuGraphRequestCommand(ThreadStatus.ALL));
    }

    /**
     * Takes the child's main class name, the full settings text and the request, and returns
     * whatever DataCommand the dispatcher reports, whether data or an error.
     */
    private DataCommand<?> graph(String main, String settings, DataRequestCommand request) throws Exception {
        // The settings file is named from the id "it", which is the same id passed to the agent
        // below. It is written before the child starts.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(), settings);
        // One worker thread is handed to handleRequest. It is shut down in the finally block, so
        // it is stopped even when the wait times out.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The port is not fixed here. The child's real port is looked up afterwards from its pid
        // through JvmInfo.
        try (ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=it,port=0")), main)) {
            // the agent's line, then the application's
            app.readUntil("Agent started");
            app.readUntil("started");
            Thread.sleep(500);
            // Resolves the child's agent port from its pid and opens a connection to it.
            AgentCommunication agent = new AgentCommunication(JvmInfo.fromDescriptor(new JvmDescriptor(app.pid(), "")).getPort());
            // Carries the command from the callback thread back to the test thread.
            CompletableFuture<DataCommand<?>> answer = new CompletableFuture<>();
            // The handler's methods are empty, so graph data and probe selection are ignored and
            // only the command given to the callback is checked.
            new GraphRequestDispatcher(agent, new GraphRequestHandler() {
                public void handleGraphData(DataRequestCommand command, Object graphData, CommParameters commParameters, CallTree callTree) {
                }

                public void selectProbe(String probeName) {
                }
            }).handleRequest(request, executor, command -> {
                answer.complete(command);
                // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
                return Unit.INSTANCE;
            });
            // Throws TimeoutException after 30 seconds, which fails the test. The ChildJvm is
            // closed when the method returns.
            return answer.get(30, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void answersWithTheMethodGraphOfTheRecordedCalls() throws Exception {
        // With recordCallTree=true and only WORK included, the first node of the graph is expected
        // to be WORK.
        MethodGraph graph = ((DataCommand.MethodGraphDataCommand) cpuGraph("recordCallTree=true\n")).getData();
        MethodGraph.Node work = graph.getNodes().get(0);
        assertTrue(work.getCount() > 10, work.getCount() + " calls");
        // Each call must add at least 5,000,000 to the self value. For example, 11 calls need a
        // self value of at least 55,000,000.
        assertTrue(work.getSelfValue() >= 5_000_000L * work.getCount());
        // the IDE reads the method as a MethodDescriptor
        Kryo kryo = new SerializationConfig(FrontendSerializerFactory.createConfig()).createKryo();
        // Kryo's Output starts with a 256-byte buffer; a maximum of -1 lets it grow without limit.
        Output output = new Output(256, -1);
        kryo.writeObject(output, work.getMethod());
        MethodDescriptor method = kryo.readObject(new Input(output.toBytes()), MethodDescriptor.class);
        assertEquals(WORK, method.getMethodName());
        assertEquals(ClassDescriptor.UNKNOWN, method.getClassDescriptor());
    }

    @Test
    void answersWithTheProbeGraphOfTheJdbcProbe() throws Exception {
        // Queries is both the child's main class and its only inclusive filter.
        String queries = Queries.class.getName();
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // The probe configuration file has the same encoded-id name as the settings file but ends
        // in .xml, and it declares builtin.JdbcProbe.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".xml").toPath(), "<config><probes><probe name=\"builtin.JdbcProbe\"/></probes></config>");
        // recordedProbes turns recording on for the probe, and ProbeGraphRequestCommand asks for
        // that probe's graph over all threads.
        MethodGraph graph = ((DataCommand.MethodGraphDataCommand) graph(queries, "recordCallTree=true\nrecordedProbes=builtin.JdbcProbe\ninclusiveFilters="
            + queries + "\n", new DataRequestCommand.ProbeGraphRequestCommand("builtin.JdbcProbe", ThreadStatus.ALL))).getData();
        MethodGraph.Node node = graph.getNodes().get(0);
        assertEquals(queries, ((MethodDesc) node.getMethod()).getMethodName());
        // At least 2 events are expected, because Queries runs one query before printing "started"
        // and then keeps querying.
        assertTrue(node.getCount() >= 2 && node.getTotalValue() > 0, node.getCount() + " events");
    }

    @Test
    void answersWithTheAllocationGraphOfTheRecordedObjects() throws Exception {
        Shop.configureOrders(dir, "");
        MethodGraph graph = ((DataCommand.MethodGraphDataCommand) graph(Allocate.class.getName(), "recordCallTree=true\ninclusiveFilters="
            + Allocate.class.getName() + "\n", new DataRequestCommand.AllocGraphRequestCommand(Liveness.LIVE, Allocated.class.getName()))).getData();
        MethodGraph.Node allocate = graph.getNodes().get(0);
        assertEquals(Allocate.class.getName(), ((MethodDesc) allocate.getMethod()).getMethodName());
        // every 10th of the 100 objects
        assertEquals(10, allocate.getCount());
        // Requires at least 12 bytes for each of the 10 counted objects, which is 120 bytes.
        assertTrue(allocate.getSelfValue() >= 10 * 12, allocate.getSelfValue() + " bytes");
    }

    @Test
    void answersWithAnErrorWhenNoCallsWereRecorded() throws Exception {
        // Without recordCallTree, the agent answers with an ErrorDataCommand whose data is the
        // exception text.
        DataCommand<?> error = cpuGraph("");
        assertEquals("java.lang.IllegalStateException: No calls were recorded", ((DataCommand.ErrorDataCommand) error).getData());
    }

    /** Queries a database in a loop, and prints "started" after the first query. */
    public static class Queries {
        /**
         * Turns on the JDBC probe's recording before the first connection. It then opens an
         * in-memory HSQLDB database named graph and creates the table that query counts.
         */
        public static void main(String[] args) throws Exception {
            Agent.setProbeRecording("builtin.JdbcProbe", true, true, false);
            Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:graph");
            connection.createStatement().execute("create table item (id int)");
            query(connection);
            System.out.println("started");
            // The loop never ends, so the child keeps producing JDBC events until it is closed.
            while (true)
                query(connection);
        }

        static void query(Connection connection) throws Exception {
            connection.createStatement().executeQuery("select count(*) from item").close();
            // Waits 5 ms between queries.
            Thread.sleep(5);
        }
    }

    /**
     * Stores the 100 Allocated objects in the static KEPT list, so they are still live when the
     * request for LIVE objects arrives.
     */
    public static class Allocate {
        static final List<Allocated> KEPT = new ArrayList<>();

        public static void main(String[] args) throws InterruptedException {
            for (int i = 0; i < 100; i++)
                KEPT.add(new Allocated());
            System.out.println("started");
            // Keeps the child JVM alive for 60 seconds while the graph request is served.
            Thread.sleep(60000);
        }
    }

    /**
     * An empty class. Its instances are the only ones the allocation request asks about.
     */
    public static class Allocated {
    }
}
