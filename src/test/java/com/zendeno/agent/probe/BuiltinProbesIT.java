/*
 * Each test writes an agent configuration that names one built-in probe into a temporary
 * directory, starts App in a child JVM with the agent, and looks for the expected lines in App's
 * output. App switches on the probe's events, samples twice and notes the size of each telemetry
 * array as a baseline, does the probe's operations, then writes the probe context out and loads it
 * back through SnapshotProbeContextImpl. It prints the sorted events, closed control objects and
 * hotspots, and per telemetry the sum of the values sampled after the baseline. Expected lists are
 * in plain string order because App sorts before printing.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.ProbeEventCollection;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.collection.LongToLongHashMap;
import com.zendeno.testing.ChildJvm;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The built-in probes for servlets, files, sockets and processes in JVMs started with the built
 * agent jar, whose recording settings name the probe. The App below does a few real operations,
 * one of which fails, and prints the probe's events, control objects, telemetry sums and hotspots
 * as the probe's writers write them and the snapshot reader reads them back.
 */
class BuiltinProbesIT {
    @TempDir
    File dir;

    /**
     * Writes the three files the agent reads for the id: an empty installation.properties, a
     * properties file naming the probe under recordedProbes, and an XML config that passes the
     * given attributes to the probe.
     */
    private String run(String probe, String settings) throws Exception {
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // The same id is passed to the agent below, so the agent finds the files named after its
        // encoding.
        String id = Base64.encodeForFiles("it");
        Files.writeString(new File(dir, id + ".properties").toPath(), "recordedProbes=builtin." + probe + "\n");
        Files.writeString(new File(dir, id + ".xml").toPath(), "<config><probes><probe name=\"builtin." + probe + "\" "
                + settings + "/></probes></config>");
        // try-with-resources closes the child JVM even when an assertion fails.
        try (ChildJvm app = new ChildJvm(Arrays.asList(ChildJvm.javaagent("config=" + dir + ",id=it,port=0"), "-Xmx128m"),
                App.class.getName(), probe, dir.getPath())) {
            String output = app.finish();
            // App prints "done" last, so its absence means App stopped early; passing the output
            // as the message shows why.
            assertTrue(output.contains("done"), output);
            return output;
        }
    }

    @Test
    void servletsJspsAndFiltersMakeOneImpressionPerRequest() throws Exception {
        // With retainedParameters "id", /hello?id=7&x=1 is recorded as /hello?id=7: the x
        // parameter is dropped.
        String output = run("ServletProbe", "resolution=\"2\" retainedParameters=\"id\"");
        // Each request passes a filter and a servlet, and the JSP also its generated class, yet
        // each gives one impression: three events, each with throughput 0, including /fail, whose
        // servlet threw.
        assertTrue(output.contains("events [Impression /fail 0, Impression /hello?id=7 0, Impression /page.jsp 0]"), output);
        assertTrue(output.contains("hotspots [/fail 1, /hello?id=7 1, /page.jsp 1]"), output);
        assertTrue(output.contains("telemetry Page Impressions 3"), output);
        // The compiled JSP class maps to the request path it serves.
        assertTrue(output.contains("display names {org.apache.jsp.page_jsp=/page.jsp}"), output);
        // "hello 7" from the id parameter, "page 2" from n=2, and 500 for the ServletException.
        assertTrue(output.contains("responses [hello 7, page 2, 500]"), output);
    }

    @Test
    void filesRecordOpensThroughputAndFailedOpens() throws Exception {
        // Empty settings, so the probe runs with its defaults.
        String output = run("FileProbe", "");
        // the stream writes of 5 and 1 bytes; the single-byte read, the read of the rest, the channel read
        // and the channel's transfer out of the file, which reads it
        assertTrue(output.contains("events [Channel read data.txt 3, Channel read data.txt 4, File closed data.txt 0, File closed data.txt 0, File closed data.txt 0, "
                + "File closed java.io.FileNotFoundException: " + new File(dir, "missing.txt") + " (No such file or directory) 0, "
                + "File opened data.txt 0, File opened data.txt 0, File opened data.txt 0, File opened missing.txt 0, "
                + "Read data.txt 1, Read data.txt 5, Write data.txt 1, Write data.txt 5]"), output);
        // The closed control objects each carry the directory as extra data: three opens of
        // data.txt (output stream, input stream, random access file) and the failed open of
        // missing.txt.
        assertTrue(output.contains("data.txt [" + dir + "], data.txt [" + dir + "], data.txt [" + dir + "], missing.txt [" + dir + "]"), output);
        // Write throughput 6 is 5 + 1; read throughput 13 is 1 + 5 + 4 + 3 over the six bytes of
        // "hello!", from four read operations.
        assertTrue(output.contains("telemetry Write Operations 2\ntelemetry Read Operations 4\n"
                + "telemetry Write Throughput 6\ntelemetry Read Throughput 13\n"), output);
    }

    @Test
    void socketsRecordConnectionsThroughputAndFailedConnects() throws Exception {
        String output = run("SocketProbe", "");
        String port = output.replaceAll("(?s).*port (\\d+).*", "$1");
        String server = "/127.0.0.1:" + port;
        // the client's channel and the accepted one, and the socket that could not connect
        assertTrue(output.contains("events [Read " + server + " 5, Socket closed " + server + " 0, Socket closed " + server + " 0, "
                + "Socket closed localhost" + server + " 0, Socket opened " + server + " 0, Socket opened " + server + " 0, "
                + "Socket opened localhost" + server + " 0, Write " + server + " 5]"), output);
        // "hello" is 5 bytes, written once by the client and read once on the accepted channel.
        assertTrue(output.contains("telemetry Write Throughput 5\ntelemetry Read Throughput 5\n"), output);
        // The plain Socket connects after the server has closed, so the connection is refused;
        // being made from the loopback InetAddress, its descriptor starts with "localhost".
        assertTrue(output.contains("connect refused"), output);
    }

    @Test
    void processesRecordStartStreamsAndExitCode() throws Exception {
        // Empty settings, so the probe runs with its defaults.
        String output = run("ProcessProbe", "");
        // an argument that a quote starts but does not end is kept; the command that is missing makes no event
        assertTrue(output.contains("closed [sh [-c \"cat; exit 3\" \"x y, null, , 3]]"), output);
        // cat echoes the 6 bytes of "hello\n"; one extra empty read may or may not occur, so the
        // pattern allows an optional "Read sh 0".
        assertTrue(output.matches("(?s).*events \\[Process created sh 0, Process ended sh 0, (Read sh 0, )?Read sh 6, Write sh 6].*"), output);
        assertTrue(output.contains("telemetry Write Throughput 6\ntelemetry Read Throughput 6\n"), output);
        // The shell script ends with exit 3, which App reads from waitFor.
        assertTrue(output.contains("output hello\nexit 3"), output);
        // The missing command's name appears nowhere in the output, neither among events nor among
        // closed objects.
        assertFalse(output.contains("zendeno_missing"), output);
    }

    public static class App {
        public static void main(String[] args) throws Exception {
            // The probe name as the run method wrote it into the configuration.
            String name = "builtin." + args[0];
            // events too, as the frontend switches them on
            Agent.setProbeRecording(name, true, true, false);
            // the telemetry from here on: the agent's own start wrote and read files too
            ProbeContextImpl context = (ProbeContextImpl) AnnotationHandler.getJavaCollector().nameToProbeContext.get(name);
            // Sampling before any operation, so the array sizes noted next mark where this test's
            // telemetry begins.
            AnnotationHandler.doSampling();
            AnnotationHandler.doSampling();
            // For each telemetry array, the count of values that predate the operations; print
            // sums only the values after it.
            int[] samples = new int[context.telemetryArrays.length];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = context.telemetryArrays[i].size();
            }
            File dir = new File(args[1]);
            List<String> log = new ArrayList<>();
            // Any probe other than the three named runs the process scenario.
            if (args[0].equals("ServletProbe")) {
                servlets(dir, log);
            } else if (args[0].equals("FileProbe")) {
                File file = new File(dir, "data.txt");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // A 5-byte write then a 1-byte write, giving the file's six bytes.
                    out.write("hello".getBytes());
                    out.write('!');
                }
                try (FileInputStream in = new FileInputStream(file)) {
                    in.read();
                    // The 16-byte buffer holds more than the 5 bytes left, so this read takes the
                    // rest of the file.
                    in.read(new byte[16]);
                }
                try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
                    // Reads 4 bytes from the start of the file.
                    channel.read(ByteBuffer.allocate(4));
                    // Moves the first 3 bytes of the file into a pipe; the probe counts it as a
                    // read of 3.
                    channel.transferTo(0, 3, Pipe.open().sink());
                }
                try {
                    // The constructor throws, so the probe must record an open followed by a close
                    // that carries the exception.
                    new FileInputStream(new File(dir, "missing.txt"));
                } catch (FileNotFoundException e) {
                }
            } else if (args[0].equals("SocketProbe")) {
                int port;
                try (ServerSocketChannel server = ServerSocketChannel.open()) {
                    // Port 0 on loopback lets the system pick a free port.
                    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                    port = ((InetSocketAddress) server.getLocalAddress()).getPort();
                    // Client and accepted channel are both closed by the try, giving the two close
                    // events of the server address.
                    try (SocketChannel client = SocketChannel.open(server.getLocalAddress()); SocketChannel accepted = server.accept()) {
                        client.write(ByteBuffer.wrap("hello".getBytes()));
                        ByteBuffer buffer = ByteBuffer.allocate(16);
                        // A single read may return fewer bytes, so the loop runs until all 5 have
                        // arrived.
                        while (buffer.position() < 5) {
                            accepted.read(buffer);
                        }
                    }
                }
                // Logged so the test can rebuild the server's address in the expected events.
                log.add("port " + port);
                try (Socket socket = new Socket()) {
                    // The server is already closed, so the connection is refused; 5000 ms bounds
                    // the wait.
                    socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
                } catch (ConnectException e) {
                    log.add("connect refused");
                }
            } else {
                // cat copies standard input to standard output, then the shell exits with 3.
                Process process = new ProcessBuilder("sh", "-c", "cat; exit 3", "\"x y").start();
                // taken first: the JDK drains the output of a process that has ended
                InputStream in = process.getInputStream();
                try (OutputStream out = process.getOutputStream()) {
                    // Closing standard input ends cat's input, so it prints the line and the
                    // process exits.
                    out.write("hello\n".getBytes());
                }
                // readAllBytes returns at end of stream, once the process has ended; trim drops
                // the newline.
                log.add("output " + new String(in.readAllBytes()).trim());
                log.add("exit " + process.waitFor());
                try {
                    // Starting a command that does not exist throws an IOException, which is
                    // swallowed.
                    new ProcessBuilder("zendeno_missing").start();
                } catch (IOException e) {
                }
            }
            // Probe data first, then the scenario's log lines, then "done" as the last line.
            print(context, samples);
            for (String line : log) {
                System.out.println(line);
            }
            System.out.println("done");
        }

        static void servlets(File dir, List<String> log) throws Exception {
            File docBase = new File(dir, "web");
            docBase.mkdirs();
            // The page prints "page " followed by the n parameter.
            Files.writeString(new File(docBase, "page.jsp").toPath(), "<%= \"page \" + request.getParameter(\"n\") %>");
            Tomcat tomcat = new Tomcat();
            tomcat.setBaseDir(dir.getPath());
            // Port 0 lets Tomcat pick a free port, read back later from the connector.
            tomcat.setPort(0);
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            Context context = tomcat.addContext("", docBase.getPath());
            // Sets up the JSP engine for the context, so the JspServlet can compile page.jsp.
            context.addServletContainerInitializer(new JasperInitializer(), null);
            Tomcat.addServlet(context, "jsp", new JspServlet());
            context.addServletMappingDecoded("*.jsp", "jsp");
            Tomcat.addServlet(context, "hello", new HttpServlet() {
                protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    response.getWriter().print("hello " + request.getParameter("id"));
                }
            });
            context.addServletMappingDecoded("/hello", "hello");
            Tomcat.addServlet(context, "fail", new HttpServlet() {
                protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
                    throw new ServletException("boom");
                }
            });
            context.addServletMappingDecoded("/fail", "fail");
            // A pass-through filter mapped to every path, so each request runs through a filter
            // before its servlet.
            FilterDef filter = new FilterDef();
            filter.setFilterName("pass");
            filter.setFilter(new Filter() {
                public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                    chain.doFilter(request, response);
                }
            });
            context.addFilterDef(filter);
            FilterMap map = new FilterMap();
            map.setFilterName("pass");
            map.addURLPattern("/*");
            context.addFilterMap(map);
            tomcat.start();
            List<String> responses = new ArrayList<>();
            // Three requests: the x parameter of the first must not show up in the recorded URL.
            for (String path : new String[]{"/hello?id=7&x=1", "/page.jsp?n=2", "/fail"}) {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
                // For error statuses HttpURLConnection's getInputStream throws, so only the code
                // is recorded for them.
                responses.add(connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes()).trim() : "" + connection.getResponseCode());
            }
            // Stopped and destroyed before the log lines, so all three requests have completed.
            tomcat.stop();
            tomcat.destroy();
            log.add("responses " + responses);
            log.add("display names " + Agent.getDisplayNames());
        }

        /** What the probe's writers write, read back as a snapshot reads it; the telemetry after the samples given. */
        static void print(ProbeContextImpl context, int[] samples) throws Exception {
            // Two more sampling passes, so the telemetry of the operations is in the arrays before
            // they are written.
            AnnotationHandler.doSampling();
            AnnotationHandler.doSampling();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Set descriptors = new HashSet();
            // writeEvents collects in the set the descriptors that the written events refer to.
            context.writeEvents(out, new byte[8], null, false, descriptors);
            context.writeTelemetries(out, false);
            context.saveHotspotEntries(out);
            Map<Integer, Descriptor> known = new HashMap<>();
            // Hotspot payload descriptors are added as well, so the loader can resolve every id it
            // meets.
            for (Object payload : context.getHotspotPayloads()) {
                descriptors.add(((BasePayloadInfo) payload).getDescriptor());
            }
            for (Object descriptor : descriptors) {
                // Keyed by id, the form in which the loader looks descriptors up.
                known.put(((Descriptor) descriptor).getId(), (Descriptor) descriptor);
            }
            SnapshotProbeContextImpl loaded = new SnapshotProbeContextImpl();
            loaded.load(new PointerDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new LongToLongHashMap(), ProbesIT.App.ids(known), Integer.MAX_VALUE);
            String[] types = context.getMetaData().getCustomTypeNames();
            List<String> events = new ArrayList<>();
            for (ProbeEventCollection.ProbeDataIterator it = loaded.events.iterator(); it.hasNext(); ) {
                BaseProbeEvent event = it.next();
                // Type 1 is the open type, type 2 the close type, and custom types are numbered
                // from 10: type 10 is types[0], type 11 types[1].
                String type = event.getType() == 1 ? context.getMetaData().getOpenTypeName() : event.getType() == 2
                        ? context.getMetaData().getCloseTypeName() : types[event.getType() - 10];
                events.add(type + " " + event.getDescriptor().getText() + " " + event.getThroughput());
            }
            // Natural string order, so the result does not depend on the order of operations or
            // threads.
            events.sort(null);
            System.out.println("events " + events);
            List<String> closed = new ArrayList<>();
            for (Object info : loaded.closedIdInfos) {
                closed.add(((ControlObjectInfo) info).getDescriptor().getText() + " " + Arrays.toString(((ControlObjectInfo) info).getAdditionalData()));
            }
            closed.sort(null);
            System.out.println("closed " + closed);
            for (Object telemetry : context.getMetaData().getTelemetries()) {
                int index = ((TelemetryDescriptor) telemetry).getIndex();
                int sum = 0;
                // the groups have no values
                for (int i = index > -1 ? samples[index] : 0; index > -1 && i < loaded.telemetryArrays[index].size(); i++) {
                    sum += loaded.telemetryArrays[index].get(i);
                }
                if (index > -1) {
                    System.out.println("telemetry " + ((TelemetryDescriptor) telemetry).getName() + " " + sum);
                }
            }
            List<String> hotspots = new ArrayList<>();
            for (Object payload : loaded.getHotspotPayloads()) {
                // Each hotspot as its description and call count, such as "/hello?id=7 1".
                hotspots.add(((BasePayloadInfo) payload).getDescription() + " " + ((BasePayloadInfo) payload).getCount());
            }
            hotspots.sort(null);
            System.out.println("hotspots " + hotspots);
        }
    }
}
