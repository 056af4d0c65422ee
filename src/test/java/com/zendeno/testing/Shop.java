/*
 * Writes an agent configuration for a custom probe named Orders, compiles its script classes into
 * a directory, and holds the application methods that the probes intercept. Snapshots calls
 * configureOrders on a directory before it starts a child JVM whose agent reads that directory.
 * The order, open, fail and slow methods do nothing themselves, so anything recorded for them
 * comes from the scripts. The static helpers start threads, submit executor tasks and report the
 * method of the current thread's innermost request.
 */
package com.zendeno.testing;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ThreadManager;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.java.Transformer;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * The application calls that the probe tests intercept; outside the agent's packages, which are
 * never instrumented.
 */
public class Shop {
    /**
     * Configures the agent (config=dir, id=it) with the custom probe "Orders", which intercepts
     * order, open and fail with script classes compiled into the script directory.
     *
     * @param caps the attributes of the configuration's root element
     */
    public static void configureOrders(File dir, String caps) throws Exception {
        // An empty installation.properties is written alongside the configuration.
        Files.writeString(new File(dir, "installation.properties").toPath(), "");
        // The class name is always Shop; String.format fills in the method name and the JVM
        // signature, such as "(Ljava/lang/String;)V" for one String argument.
        String method = "<method className=\"" + Shop.class.getName() + "\" methodName=\"%s\" signature=\"%s\"/>";
        // The three placeholders are the enter, exit and exception script class names, where an
        // empty string means no script, followed by the method elements.
        String group = "<methodGroup><enterScript compiledClassName=\"%s\"/><exitScript compiledClassName=\"%s\"/>"
                + "<exceptionScript compiledClassName=\"%s\"/><methods>%s</methods></methodGroup>";
        // The file name is the Base64 file encoding of "it", the same id that the agent option
        // id=it selects.
        Files.writeString(new File(dir, Base64.encodeForFiles("it") + ".xml").toPath(), "<config " + caps + "><probes>"
                + "<probe name=\"Orders\" annotatePayloads=\"true\"/>"
                + "<probe name=\"builtin.TrackingInterceptor\"><id value=\"1\"/><id value=\"2\"/></probe>"
                + "<probe name=\"builtin.ExceptionalMethodInterceptor\"><methods>" + String.format(method, "slow", "()V")
                + "</methods></probe></probes><customProbes><customProbe name=\"Orders\" description=\"\">"
                + "<metaDataScript compiledClassName=\"zscripts.Meta\"/><telemetryDataScript enabled=\"false\"/>"
                + String.format(group, "zscripts.Enter", "zscripts.Exit", "", String.format(method, "order", "(Ljava/lang/String;)V"))
                + String.format(group, "zscripts.Open", "", "", String.format(method, "open", "(Ljava/lang/String;)V"))
                + String.format(group, "", "", "zscripts.Failed", String.format(method, "fail", "()V"))
                + "</customProbe></customProbes></config>");
        // Each script becomes the class zscripts.<key>. Its body is placed before "return null"
        // and reads the probe context from a[0] and an argument or throwable from a[2].
        String head = "package zscripts; import com.zendeno.api.agent.probe.*; import com.zendeno.agent.probe.*; "
                + "public class %s implements com.zendeno.agent.util.Script { public Object evaluate(Object[] a) { %s return null; } }";
        Map<String, String> scripts = Map.of(
                "Meta", "((com.zendeno.agent.probe.structures.MetaDataImpl) a[0]).customTypeNames(new String[] {\"Order\"})"
                        + ".addCountTelemetry(\"Orders\", new int[] {0}, \"or\", false).addAdditionalControlObjectData(\"Secure\", DataType.BOOLEAN, false)"
                        + ".payload(true).events(true).telemetry(true);",
                "Enter", "ProbeContext c = (ProbeContext) a[0]; c.push(c.createPayloadInfo(\"order \" + a[2]));",
                "Exit", "ProbeContext c = (ProbeContext) a[0]; PayloadInfo p = c.pop(); if (p != null) { "
                        + "c.addPayloadInfo(p.calculateTime()); c.addEvent(c.createCustomEvent(p, 0, null)); }",
                "Open", "ProbeContextImpl c = (ProbeContextImpl) a[0]; c.addEvent(c.createOpenEvent(\"conn \" + a[2], a[1], new Object[] {Boolean.TRUE}));",
                "Failed", "ProbeContext c = (ProbeContext) a[0]; c.addEvent(c.createCustomEvent(\"failed \" + ((Throwable) a[2]).getMessage(), 0, null));");
        File src = new File(dir, "src");
        File scriptDir = new File(dir, "scripts");
        src.mkdirs();
        scriptDir.mkdirs();
        // The scripts compile against the test class path so that they can see the agent's
        // classes, and -d puts them under src/zscripts.
        List<String> args = new ArrayList<>(Arrays.asList("-d", src.getPath(), "-cp", System.getProperty("java.class.path")));
        for (Map.Entry<String, String> script : scripts.entrySet()) {
            File file = new File(src, script.getKey() + ".java");
            Files.writeString(file.toPath(), String.format(head, script.getKey(), script.getValue()));
            args.add(file.getPath());
        }
        // The null streams mean the compiler's diagnostics go to the standard streams; a nonzero
        // result means at least one script failed.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("the probe's scripts do not compile");
        }
        // The classes move into a flat scripts directory. Without a replace option, Files.move
        // throws if a class file of the same name is already there, so a second run on the same
        // dir fails.
        for (String name : scripts.keySet()) {
            Files.move(new File(src, "zscripts/" + name + ".class").toPath(), new File(scriptDir, name + ".class").toPath());
        }
    }

    public void order(String item) {
    }

    public void open(String name) {
    }

    /**
     * The thrown exception is what the Failed script sees in a[2], so it records "failed boom".
     */
    public void fail() {
        throw new IllegalStateException("boom");
    }

    public void slow() {
    }

    public static void start(Thread thread) {
        thread.start();
    }

    /**
     * get blocks until the task ends, and a failure of the task comes back wrapped in an
     * ExecutionException.
     */
    public static Object submit(ExecutorService executor, Callable task) throws Exception {
        return executor.submit(task).get();
    }

    /** The name of the innermost annotation method of the current thread. */
    public static String callSite() {
        ThreadManager manager = InstrumentationCallee.getThreadManager();
        int count = manager.getCurrentRequestCount();
        // The last active request is the innermost one. With count 2, index 1 is read and cast to
        // int to find its method name; with no request, the result is null.
        return count == 0 ? null : Transformer.getMethodName((int) manager.getCurrentRequests()[count - 1]);
    }

    /**
     * Task prints the call site both as a thread body and as an executor task, so a test can
     * compare what each one reports.
     */
    public static class Task implements Runnable, Callable {
        public void run() {
            System.out.println("thread site " + callSite());
        }

        public Object call() {
            System.out.println("executor site " + callSite());
            return null;
        }
    }
}
