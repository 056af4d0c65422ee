/*
 * Starts App in a child JVM with the agent, recording one probe per test, and checks the events,
 * hotspot payloads and telemetry it prints. run writes a configuration that names only that probe,
 * plus optional XML, and passes the probe and a mode to App. App switches recording on, samples,
 * exercises an embedded ActiveMQ broker, JNDI over an RMI registry, or a JAX-WS endpoint on
 * loopback, samples again and prints sorted results ending with "done". Resolver is named in the
 * probe configuration, and GreeterImpl is the published endpoint.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.java.Base64;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.Script;
import com.zendeno.testing.ChildJvm;
import com.zendeno.testing.Listener;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jws.WebService;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JMS, JNDI and web service probes, recorded by the agent's start as the VM's settings name
 * them, in JVMs started with the built agent jar: the App below works with an embedded ActiveMQ
 * broker, the JDK's RMI registry and a jaxws service on 127.0.0.1, and prints what the probe
 * recorded.
 */
class JmsJndiWsProbesIT {
    /**
     * A fresh directory for each test, used as the agent's configuration directory.
     */
    @TempDir
    File dir;

    private String run(String probe, String mode, String probeConfig) throws Exception {
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // Only the probe under test is recorded.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".properties").toPath(), "recordedProbes=" + probe + "\n");
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".xml").toPath(), "<config><probes>" + probeConfig + "</probes></config>");
        try (ChildJvm app = new ChildJvm(Arrays.asList(ChildJvm.javaagent("config=" + dir + ",id=it"), "-Xmx128m",
                "-Djava.rmi.server.hostname=127.0.0.1"), App.class.getName(), probe, mode)) {
            String output = app.finish();
            assertTrue(output.contains("done"), output);
            return output;
        }
    }

    @Test
    void recordsReceivedAndDeliveredMessages() throws Exception {
        String output = run("builtin.JmsProbe", "jms", "");
        // The two orders events come from the two synchronous receives, and the events entry comes
        // from the listener delivery. The final receive on the closed consumer adds nothing.
        assertTrue(output.contains("events [10 Destination: queue://orders, 10 Destination: queue://orders, 11 Destination: queue://events]"), output);
        assertTrue(output.contains("payloads [Destination: queue://events 1, Destination: queue://orders 2]"), output);
        // The sum 3 equals the three events listed above.
        assertTrue(output.contains("telemetry builtin.JmsProbe sum 3"), output);
    }

    @Test
    void resolvesMessagesWithTheScriptAndRecordsAgainAfterAStopDuringADelivery() throws Exception {
        String output = run("builtin.JmsProbe", "stopped", "<probe name=\"builtin.JmsProbe\"><jmsResolver>"
                + "<script enabled=\"true\" compiledClassName=\"" + Resolver.class.getName() + "\"/></jmsResolver></probe>");
        // Message "a" was handled while recording was off, so only "b" is recorded, with its
        // description taken from Resolver as "text " plus the message body.
        assertTrue(output.contains("events [10 text b]"), output);
    }

    @Test
    void recordsNamingOperations() throws Exception {
        String output = run("builtin.JndiProbe", "jndi", "");
        // creating the context looks the registry up by its URL
        String url = "\\[NAME\\] rmi://127\\.0\\.0\\.1:[0-9]+";
        // Sorted, the four events are the empty name from list(""), "orders" twice from the bind
        // and the lookup, and the registry URL. The failed lookup of "missing" is not among them.
        assertTrue(output.matches("(?s).*events \\[10 \\[NAME\\] , 10 \\[NAME\\] orders, 10 \\[NAME\\] orders, 10 " + url + "\\]\n.*"), output);
        // The double space in "[NAME]  1" comes from the empty name.
        assertTrue(output.matches("(?s).*payloads \\[\\[NAME\\]  1, \\[NAME\\] orders 2, " + url + " 1\\]\n.*"), output);
        assertTrue(output.contains("telemetry builtin.JndiProbe sum 4"), output);
    }

    @Test
    void recordsWebServiceCalls() throws Exception {
        String output = run("builtin.WsProbe", "ws", "");
        String service = "{http://it/}GreeterService";
        // Four events: one under the service name and three under its hello operation.
        assertTrue(output.contains("events [10 " + service + ", 10 " + service + ".hello, 10 " + service + ".hello, 10 " + service + ".hello]"), output);
        assertTrue(output.contains("payloads [" + service + " 1, " + service + ".hello 3]"), output);
        assertTrue(output.contains("telemetry builtin.WsProbe sum 4"), output);
        // The client port's runtime class name is looked up in the agent's display names, and the
        // expected value is the Greeter interface's name.
        assertTrue(output.contains("display name " + Greeter.class.getName() + "\n"), output);
    }

    /** The resolver script of the probe configuration: the script directory's classes come after the class path's. */
    public static class Resolver implements Script {
        /**
         * A non-TextMessage first argument would throw ClassCastException; a failing getText gives
         * null.
         */
        public Object evaluate(Object[] arguments) {
            try {
                return "text " + ((TextMessage) arguments[0]).getText();
            } catch (JMSException e) {
                return null;
            }
        }
    }

    @WebService(targetNamespace = "http://it/")
    public interface Greeter {
        String hello(String name);
    }

    /**
     * serviceName and portName match the QNames that App builds. endpointInterface uses the binary
     * name with "$".
     */
    @WebService(targetNamespace = "http://it/", serviceName = "GreeterService", portName = "GreeterPort",
            endpointInterface = "com.zendeno.agent.probe.JmsJndiWsProbesIT$Greeter")
    public static class GreeterImpl implements Greeter {
        public String hello(String name) {
            // The server turns this exception into a fault, which the client receives as a
            // WebServiceException.
            if (name.isEmpty()) {
                throw new IllegalArgumentException("no name");
            }
            return "hello " + name;
        }
    }

    public static class App {
        /**
         * Set once from args[0] in main and read by command.
         */
        static String probe;

        static int freePort() throws Exception {
            // Binding port 0 lets the system pick a free port. The socket is closed on return, so
            // the caller binds that number anew.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            }
        }

        /** Starts or stops recording the probe, with its events, as the frontend does. */
        static void command(boolean on) {
            // Checked exceptions are wrapped so callers, such as the listener lambda in stopped
            // mode, need not declare them.
            try {
                ProbesIT.App.command(probe, 87, on, on, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static void main(String[] args) throws Exception {
            probe = args[0];
            command(true);
            // The first sampling happens before the workload, and the second at the end.
            AnnotationHandler.doSampling();
            if (args[1].equals("jms") || args[1].equals("stopped")) {
                // An in-VM broker with persistence and JMX turned off.
                Connection connection = new ActiveMQConnectionFactory("vm://it?broker.persistent=false&broker.useJmx=false").createConnection();
                // The connection must be started before its consumers receive messages.
                connection.start();
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer orders = session.createProducer(session.createQueue("orders"));
                MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
                if (args[1].equals("jms")) {
                    orders.send(session.createTextMessage("a"));
                    orders.send(session.createTextMessage("b"));
                    // Each receive waits at most 5 seconds.
                    consumer.receive(5000);
                    consumer.receive(5000);
                    CountDownLatch delivered = new CountDownLatch(1);
                    Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    listening.createConsumer(listening.createQueue("events")).setMessageListener(new Listener(delivered::countDown));
                    session.createProducer(session.createQueue("events")).send(session.createTextMessage("c"));
                    // Waits up to 5 seconds for the listener to count down before closing its
                    // session.
                    delivered.await(5, TimeUnit.SECONDS);
                    listening.close();
                    consumer.close();
                    try {
                        // Receiving on a closed consumer throws javax.jms.IllegalStateException,
                        // which is printed as "closed".
                        consumer.receive(100);
                    } catch (javax.jms.IllegalStateException e) {
                        System.out.println("closed");
                    }
                } else {
                    // recording stops while a listener that the application calls handles a message
                    new Listener(() -> command(false)).onMessage(session.createTextMessage("a"));
                    // Recording is turned back on before "b" is sent and received.
                    command(true);
                    orders.send(session.createTextMessage("b"));
                    consumer.receive(5000);
                }
                connection.close();
            } else if (args[1].equals("jndi")) {
                int port = freePort();
                // The registry listens only on the loopback address, on the port just found free.
                Registry registry = LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress()));
                Hashtable<String, String> environment = new Hashtable<>();
                environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
                environment.put(Context.PROVIDER_URL, "rmi://127.0.0.1:" + port);
                Context context = new InitialContext(environment);
                // The registry's own stub is what gets bound under "orders".
                context.bind("orders", registry);
                context.lookup("orders");
                // Listing the root context "" is what yields the empty-name event.
                context.list("");
                try {
                    context.lookup("missing");
                } catch (NameNotFoundException e) {
                    System.out.println("not found");
                }
            } else if (args[1].equals("ws")) {
                String address = "http://127.0.0.1:" + freePort() + "/greeter";
                Endpoint endpoint = Endpoint.publish(address, new GreeterImpl());
                // The client fetches the WSDL over HTTP from the endpoint that was just published.
                Service service = Service.create(new URL(address + "?wsdl"), new QName("http://it/", "GreeterService"));
                QName portName = new QName("http://it/", "GreeterPort");
                Greeter greeter = service.getPort(portName, Greeter.class);
                greeter.hello("a");
                greeter.hello("b");
                try {
                    // The empty name makes GreeterImpl throw, and the client catches the resulting
                    // WebServiceException.
                    greeter.hello("");
                } catch (WebServiceException e) {
                    System.out.println("failed " + e.getMessage());
                }
                Dispatch<Source> dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
                // A raw payload call to hello, with "c" as the argument element arg0.
                dispatch.invoke(new StreamSource(new StringReader("<h:hello xmlns:h=\"http://it/\"><arg0>c</arg0></h:hello>")));
                endpoint.stop();
                System.out.println("display name " + com.zendeno.agent.Agent.getDisplayNames().get(greeter.getClass().getName()));
            }
            AnnotationHandler.doSampling();
            // Reads the probe's context directly from the collector, without the snapshot loading
            // that DatabaseProbesIT uses.
            ProbeContextImpl context = (ProbeContextImpl) ProbesIT.App.collector.nameToProbeContext.get(probe);
            List<String> payloads = new ArrayList<>();
            for (Object payload : context.getHotspotPayloads()) {
                payloads.add(((BasePayloadInfo) payload).getDescription() + " " + ((BasePayloadInfo) payload).getCount());
            }
            payloads.sort(null);
            List<String> events = ProbesIT.App.tupleEvents(probe);
            events.sort(null);
            System.out.println("events " + events);
            System.out.println("payloads " + payloads);
            // The tests match its output as "telemetry <probe> sum N".
            ProbesIT.App.printTelemetry();
            System.out.println("done");
        }
    }
}
