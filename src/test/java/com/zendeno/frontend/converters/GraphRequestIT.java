package com.zendeno.frontend.converters;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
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
    private static final String CALLS = "com.zendeno.frontend.MethodStatisticsIT$Calls";
    private static final String WORK = "com.zendeno.frontend.MethodStatisticsIT$Work";

    @TempDir
    File dir;

    private DataCommand<?> cpuGraph(String settings) throws Exception {
        return graph(settings + "inclusiveFilters=" + WORK + "\n", CALLS, new DataRequestCommand.CpuGraphRequestCommand(ThreadStatus.ALL));
    }

    private DataCommand<?> graph(String settings, String mainClass, DataRequestCommand request) throws Exception {
        Shop.configureOrders(dir, "");
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(), settings);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=it,port=0")), mainClass)) {
            app.readUntil("started");
            Thread.sleep(500);
            AgentCommunication agent = new AgentCommunication(JvmInfo.fromDescriptor(new JvmDescriptor(app.pid(), "")).getPort());
            CompletableFuture<DataCommand<?>> answer = new CompletableFuture<>();
            new GraphRequestDispatcher(agent, new GraphRequestHandler() {
                public void handleGraphData(DataRequestCommand command, Object graphData, CommParameters commParameters, CallTree callTree) {
                }

                public void selectProbe(String probeName) {
                }
            }).handleRequest(request, executor, command -> {
                answer.complete(command);
                return Unit.INSTANCE;
            });
            return answer.get(30, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void answersWithTheMethodGraphOfTheRecordedCalls() throws Exception {
        MethodGraph graph = ((DataCommand.MethodGraphDataCommand) cpuGraph("recordCallTree=true\n")).getData();
        MethodGraph.Node work = graph.getNodes().get(0);
        assertTrue(work.getCount() > 10, work.getCount() + " calls");
        assertTrue(work.getSelfValue() >= 5_000_000L * work.getCount());
        // the IDE reads the method as a MethodDescriptor
        Kryo kryo = new SerializationConfig(FrontendSerializerFactory.createConfig()).createKryo();
        Output output = new Output(256, -1);
        kryo.writeObject(output, work.getMethod());
        MethodDescriptor method = kryo.readObject(new Input(output.toBytes()), MethodDescriptor.class);
        assertEquals(WORK, method.getMethodName());
        assertEquals(ClassDescriptor.UNKNOWN, method.getClassDescriptor());
    }

    @Test
    void answersWithTheAllocationGraphOfTheRecordedObjects() throws Exception {
        MethodGraph graph = ((DataCommand.MethodGraphDataCommand) graph("recordCallTree=true\ninclusiveFilters=" + Allocate.class.getName() + "\n",
            Allocate.class.getName(), new DataRequestCommand.AllocGraphRequestCommand(Liveness.LIVE, Allocated.class.getName()))).getData();
        MethodGraph.Node allocate = graph.getNodes().get(0);
        assertEquals(Allocate.class.getName(), ((MethodDesc) allocate.getMethod()).getMethodName());
        // every 10th of the 100 objects
        assertEquals(10, allocate.getCount());
        assertTrue(allocate.getSelfValue() >= 10 * 12, allocate.getSelfValue() + " bytes");
    }

    @Test
    void answersWithAnErrorWhenNoCallsWereRecorded() throws Exception {
        DataCommand<?> error = cpuGraph("");
        assertEquals("java.lang.IllegalStateException: No calls were recorded", ((DataCommand.ErrorDataCommand) error).getData());
    }

    public static class Allocate {
        static final List<Allocated> KEPT = new ArrayList<>();

        public static void main(String[] args) throws InterruptedException {
            for (int i = 0; i < 100; i++)
                KEPT.add(new Allocated());
            System.out.println("started");
            Thread.sleep(60000);
        }
    }

    public static class Allocated {
    }
}
