package com.zendeno.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.java.Base64;
import com.zendeno.agent.java.Configuration;
import com.zendeno.agent.java.JFalconRecordParameters;
import com.zendeno.agent.java.JavaAgentManager;
import com.zendeno.agent.java.JavaAgentRecordParameters;
import com.zendeno.agent.java.JavaCommunication;
import com.zendeno.agent.java.Transformer;
import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.CustomProbe;
import com.zendeno.agent.probe.DelegatingInstrumentationTarget;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.probe.ProbeContextImpl;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.probe.builtin.persistence.EclipseLink23Probe;
import com.zendeno.agent.probe.builtin.persistence.Hibernate3Probe;
import com.zendeno.agent.probe.builtin.persistence.Hibernate4Probe;
import com.zendeno.agent.probe.builtin.persistence.OpenJpa21Probe;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProbe;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProbeConfig;
import com.zendeno.agent.probe.interceptor.ExceptionalMethodInterceptor;
import com.zendeno.agent.probe.interceptor.ThreadInterceptor;
import com.zendeno.agent.probe.interceptor.TrackingInterceptor;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.ThresholdManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigHelper;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.Probe;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The agent's start, at the JVM's launch (-javaagent:jar[=options]) or loaded into a running JVM.
 * The options are comma separated: config=DIR names the directory with installation.properties
 * (the agent base dir if not given), id=ID the settings of this VM there, port=PORT the port on
 * which the frontend connects (AgentConstants.DEFAULT_PORT if not given, 0 for any free one).
 * Beside the settings of the VM, a file of the same name ending in .xml may hold its probe
 * configuration, as AnnotationHandler.updateProbeConfig takes it, with custom probes in a
 * customProbes element.
 */
public class Agent
{
    /**
     * Used when the options give no id, both for the settings and for the probe file.
     */
    private static final String DEFAULT_VM_ID = "default";
    private static final String MBEAN_NAME = "com.zendeno.agent:type=Controller";
    private static final String PERSISTENCE_PROBE = "builtin.PersistenceProbe";

    private static Instrumentation instrumentation;
    private static File configurationDirectory;
    private static int snapshotNumber;
    /**
     * Sorted by class name; wrapped so registrations from several threads do not clash.
     */
    private static final Map displayNames = Collections.synchronizedMap(new TreeMap());

    /**
     * The ids of the custom probes start at 1; those of the built-in probes are negative.
     */
    private static int nextProbeId = 1;

    /**
     * The ids of the probes that ConfigHelper names.
     */
    private static final int[] PROBE_IDS = {-1, -2, -3, -4, -6, -7, -8, -9, -10, -11, -12, -14, -32, -33};

    public static void premain(String options, Instrumentation inst)
    {
        start(options, inst);
    }

    public static void agentmain(String options, Instrumentation inst)
    {
        // the frontend warns that arrays are not recorded in attach mode
        if (instrumentation == null)
        {
            // Only when the agent did not start at launch; a later attach is turned away in start,
            // so a launched agent keeps array recording.
            InstrumentationCalleeSimple.arrayRecording = false;
        }
        start(options, inst);
    }

    private static synchronized void start(String options, Instrumentation inst)
    {
        // One start per JVM. instrumentation is set before anything can fail, so a failed start
        // also blocks later ones.
        if (instrumentation != null)
        {
            System.err.println("ZendeNo> The agent runs already.");
            return;
        }
        instrumentation = inst;
        try
        {
            Properties properties = new Properties();
            // Empty tokens are skipped. "a=b=c" gives a = "b=c", a bare "x" gives x = "", and a
            // repeated name keeps its last value.
            for (StringTokenizer st = new StringTokenizer(options == null ? "" : options, ","); st.hasMoreTokens();)
            {
                String option = st.nextToken();
                int index = option.indexOf('=');
                properties.setProperty(index > -1 ? option.substring(0, index) : option, index > -1 ? option.substring(index + 1) : "");
            }
            configurationDirectory = new File(properties.getProperty("config", AgentEnvironment.getAgentBaseDir().getPath()));

            // The probes' data hub is set up before any class is instrumented, so that the weaver
            // finds it ready when it routes intercepted methods.
            AnnotationHandler.getJavaCollector();
            // Takes the raw option text, not the parsed properties.
            JavaAgentManager.init(options == null ? "" : options);
            openPackages(inst);
            Configuration.init(configurationDirectory, properties.getProperty("id", DEFAULT_VM_ID));

            // Registered with retransformation allowed, so retransform runs classes through it
            // again; a transformer without it would be skipped.
            inst.addTransformer(Transformer.getInstance().setInstrumentation(inst), true);
            JavaAgentRecordParameters parameters = Configuration.getInstance().getRecordParameters();
            // Without saved settings, defaults apply; registerProbes gets another default
            // instance.
            applyRecordParameters(parameters != null ? parameters : new JavaAgentRecordParameters());

            registerProbes(parameters != null ? parameters : new JavaAgentRecordParameters(),
                readProbeConfig(properties.getProperty("id", DEFAULT_VM_ID)));

            new Sampler("_zendeno_sampler").startConditional();
            // A port that is not a number throws here, after the probes are registered, and the
            // start is reported as failed.
            JavaCommunication.start(Integer.parseInt(properties.getProperty("port", String.valueOf(AgentConstants.DEFAULT_PORT))));
            System.err.println("ZendeNo> Agent started");
        } catch (Throwable t)
        {
            // Any failure, an Error too, is reported; the JVM keeps running with the agent only
            // partly started.
            JavaCommunication.reportThrowable("could not start the agent", t, true);
        }
    }

    /**
     * The attach calls of JavaAgentManager reach into jdk.attach, and SUIDCalculator into
     * java.io; both packages are opened to the agent.
     */
    private static void openPackages(Instrumentation inst)
    {
        Set agent = Collections.singleton(Agent.class.getModule());
        // Opens java.io, which allows deep reflection, to the agent's module only.
        inst.redefineModule(Object.class.getModule(), Collections.EMPTY_SET, Collections.EMPTY_MAP,
            Collections.singletonMap("java.io", agent), Collections.EMPTY_SET, Collections.EMPTY_MAP);
        Optional attach = ModuleLayer.boot().findModule("jdk.attach");
        // jdk.attach may be absent from the runtime; sun.tools.attach is then left alone. It is
        // only exported, not opened.
        if (attach.isPresent())
        {
            inst.redefineModule((Module) attach.get(), Collections.EMPTY_SET,
                Collections.singletonMap("sun.tools.attach", agent), Collections.EMPTY_MAP, Collections.EMPTY_SET,
                Collections.EMPTY_MAP);
        }
    }

    /**
     * Takes new recording settings, as the frontend sends them: they are kept in the
     * configuration and applied.
     */
    public static void setRecordParameters(JavaAgentRecordParameters parameters)
    {
        // Stored before applying, so the configuration holds the new settings even if applying
        // them fails.
        Configuration.getInstance().setRecordParameters(parameters);
        applyRecordParameters(parameters);
    }

    /**
     * Instruments the classes that the filters choose, switches call tree recording and sets the
     * triggers.
     */
    private static void applyRecordParameters(JavaAgentRecordParameters parameters)
    {
        Transformer.getInstance().setFilter(parameters.getInclusiveFilters(), parameters.getOverheadClasses(), false);
        // CPU and call tree recording both follow the one call tree flag.
        InstrumentationCallee.setJFalconRecording(parameters.isRecordCallTree());
        InstrumentationCallee.setCallTreeRecording(parameters.isRecordCallTree());
        ThresholdManager.setTriggers(parameters.getTrigger());
    }

    private static XMLElement readProbeConfig(String vmId) throws IOException
    {
        File file = new File(Configuration.getInstance().getConfigurationDirectory(configurationDirectory),
            Base64.encodeForFiles(vmId) + ".xml");
        XMLElement config = new XMLElement();
        // A VM without a probe file reads as a config with an empty probes element; the file is
        // read as UTF-8.
        config.parseString(file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8")
            : "<config><probes/></config>");
        return config;
    }

    /**
     * Creates a probe context for each probe: the interceptors that the agent runs itself, the
     * probes that the recording settings record and the custom probes of the probe configuration.
     * Then the configuration is applied, the recorded probes start recording, and the loaded
     * classes with intercepted methods are instrumented anew.
     */
    private static void registerProbes(JavaAgentRecordParameters parameters, XMLElement probeConfig) throws IOException
    {
        // The agent's own interceptors come first, with fixed ids and hidden from the frontend;
        // only the exceptional method one takes its methods from the probe config.
        registerProbe("builtin.ThreadInterceptor", new ThreadInterceptor(), -6, true, null);
        registerProbe("builtin.TrackingInterceptor", TrackingInterceptor.getInstance(), -9, true, null);
        registerProbe("builtin.ExceptionalMethodInterceptor", new ExceptionalMethodInterceptor(), -8, true,
            getMethods(probeConfig, "builtin.ExceptionalMethodInterceptor"));
        // A copy, so the reordering leaves the parameters' list as it was.
        List recordedProbes = new ArrayList(parameters.getRecordedProbes());
        for (int i = 0; i < recordedProbes.size(); i++)
        {
            // the persistence probe first: a JDBC statement that a sub-probe intercepts too ends
            // inside the sub-probe's call, which takes it as a nested statement
            if (PERSISTENCE_PROBE.equals(((JFalconRecordParameters.RecordedProbe) recordedProbes.get(i)).getProbeName()))
            {
                // Moving index i to the front shifts 0..i-1 up by one; entries after i keep their
                // index, so the loop misses none.
                recordedProbes.add(0, recordedProbes.remove(i));
            }
        }
        for (int i = 0; i < recordedProbes.size(); i++)
        {
            String name = ((JFalconRecordParameters.RecordedProbe) recordedProbes.get(i)).getProbeName();
            try
            {
                if (name.equals(PERSISTENCE_PROBE))
                {
                    registerPersistenceProbe(probeConfig);
                    continue;
                }
                // Built by reflection from the name under com.zendeno.agent.probe; a missing
                // class, or a name that getProbeId does not know, skips only this probe.
                Probe probe = (Probe) Class.forName("com.zendeno.agent.probe." + name).getDeclaredConstructor().newInstance();
                registerProbe(name, probe, getProbeId(name), false, null)
                    .setConfiguration(ConfigHelper.getProbeConfig(name), ProbeState.STATE_ENABLED, true);
            } catch (Throwable t)
            {
                JavaCommunication.reportThrowable("probe " + name + " is not available", t, false);
            }
        }
        XMLElement customProbes = ConfigHelper.getFirstChild(probeConfig, ConfigHelper.ELEMENT_CUSTOM_PROBES, false);
        Vector children = customProbes == null ? new Vector() : customProbes.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            XMLElement element = (XMLElement) children.get(i);
            CustomProbe probe = new CustomProbe(element);
            // Custom probes get ids counting up from nextProbeId, which resetProbeIds sets back to
            // 1.
            registerProbe(element.getStringAttribute(ConfigHelper.ATTRIBUTE_NAME), probe, nextProbeId++, false,
                (InterceptionMethod[]) probe.getMethodIdentifiers().toArray(new InterceptionMethod[0])).setCustomProbe(true);
        }
        // Applied only after every context exists, so the configuration reaches each probe by
        // name.
        AnnotationHandler.updateProbeConfig(probeConfig, false, false);
        for (int i = 0; i < recordedProbes.size(); i++)
        {
            JFalconRecordParameters.RecordedProbe probe = (JFalconRecordParameters.RecordedProbe) recordedProbes.get(i);
            // Recording starts only after the configuration is applied.
            setProbeRecording(probe.getProbeName(), true, probe.isEvents(), true);
        }

        JavaCollector collector = AnnotationHandler.getJavaCollector();
        collector.interceptorMapComplete = true;
        List intercepted = new ArrayList();
        // Classes loaded before these registrations were transformed without the new interception
        // methods, so they are retransformed. Classes that cannot be modified are left out.
        Class[] loaded = instrumentation.getAllLoadedClasses();
        for (int i = 0; i < loaded.length; i++)
        {
            if (instrumentation.isModifiableClass(loaded[i]) && collector.intercepts(loaded[i]))
            {
                intercepted.add(loaded[i]);
            }
        }
        for (int i = 0; i < intercepted.size(); i++)
        {
            retransform((Class) intercepted.get(i));
        }
    }

    /**
     * Puts the probe's context into JavaCollector under the name and routes the methods to it: the
     * probe's own interception methods if methods is null.
     *
     * @param hidden whether the probe is left out of what the frontend is sent
     */
    private static ProbeContextImpl registerProbe(String name, Probe probe, int id, boolean hidden,
        InterceptionMethod[] methods)
    {
        ProbeContextImpl context = new ProbeContextImpl(probe, id, hidden);
        JavaCollector collector = AnnotationHandler.getJavaCollector();
        // A later registration under the same name replaces the context in this map.
        collector.nameToProbeContext.put(name, context);
        collector.addInterceptor(context, methods != null ? methods : context.getInterceptionMethods());
        return context;
    }

    /**
     * The persistence probe records what the sub-probes of the persistence frameworks that its
     * configuration enables intercept; they are routed to its context.
     */
    private static void registerPersistenceProbe(XMLElement probeConfig) throws IOException
    {
        PersistenceProbeConfig config = new PersistenceProbeConfig();
        XMLElement element = getProbeElement(probeConfig, PERSISTENCE_PROBE);
        // Without a persistence probe element, the config keeps its defaults.
        if (element != null)
        {
            config.read(element);
        }
        // -14 is the persistence probe's id; its sub-probes report under the same id through its
        // context.
        ProbeContextImpl context = registerProbe(PERSISTENCE_PROBE, PersistenceProbe.getInstance(), -14, false, null);
        context.setConfiguration(config, ProbeState.STATE_ENABLED, true);
        // A framework that is not enabled leaves a null, which is skipped below.
        InterceptorProbe[] subProbes = {config.isHibernate3() ? new Hibernate3Probe() : null,
            config.isHibernate4() ? new Hibernate4Probe() : null, config.isEclipseLink23() ? new EclipseLink23Probe() : null,
            config.isOpenJpa21() ? new OpenJpa21Probe() : null};
        for (int i = 0; i < subProbes.length; i++)
        {
            if (subProbes[i] != null)
            {
                AnnotationHandler.getJavaCollector().addInterceptor(new DelegatingInstrumentationTarget(subProbes[i], context, -14),
                    subProbes[i].getInterceptionMethods());
            }
        }
    }

    private static int getProbeId(String name)
    {
        for (int i = 0; i < PROBE_IDS.length; i++)
        {
            if (ConfigHelper.getProbeClassNameByType(PROBE_IDS[i]).equals(name))
            {
                return PROBE_IDS[i];
            }
        }
        // Caught in registerProbes, where only that probe is skipped.
        throw new IllegalArgumentException("unknown probe " + name);
    }

    /**
     * The methods in the methods element of the probe element with the name.
     */
    private static InterceptionMethod[] getMethods(XMLElement probeConfig, String probeName) throws IOException
    {
        List methods = new ArrayList();
        XMLElement probe = getProbeElement(probeConfig, probeName);
        XMLElement methodsElement = probe == null ? null : ConfigHelper.getFirstChild(probe, ConfigHelper.ELEMENT_METHODS, false);
        // No probe element or no methods element gives an empty array; each child of methods
        // becomes one method.
        for (int j = 0; methodsElement != null && j < methodsElement.getChildren().size(); j++)
        {
            methods.add(new MethodIdentifier((XMLElement) methodsElement.getChildren().get(j)));
        }
        return (InterceptionMethod[]) methods.toArray(new InterceptionMethod[methods.size()]);
    }

    /**
     * The probe element with the name, or null.
     */
    private static XMLElement getProbeElement(XMLElement probeConfig, String probeName) throws IOException
    {
        Vector probes = ConfigHelper.getFirstChild(probeConfig, ConfigHelper.ELEMENT_PROBES).getChildren();
        for (int i = 0; i < probes.size(); i++)
        {
            XMLElement probe = (XMLElement) probes.get(i);
            if (probeName.equals(probe.getStringAttribute(ConfigHelper.ATTRIBUTE_NAME)))
            {
                return probe;
            }
        }
        return null;
    }

    public static boolean isCpuRecording()
    {
        return AgentEnvironment.isJFalconRecording();
    }

    public static boolean isCallTreeRecording()
    {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static void enterExceptionalMethod()
    {
        InstrumentationCallee.enterExceptionalMethod();
    }

    /**
     * The current thread shows the status until resetOverrideThreadStatus.
     */
    public static void setOverrideThreadStatus(int threadStatus)
    {
        InstrumentationCallee.getThreadManager().overrideThreadStatus = threadStatus;
    }

    public static void resetOverrideThreadStatus()
    {
        // -1 means no override.
        InstrumentationCallee.getThreadManager().overrideThreadStatus = -1;
    }

    /**
     * The current thread starts the thread.
     */
    public static void registerThreadStart(Object thread)
    {
        // Objects that are not threads are ignored. The started thread records the current one as
        // its parent.
        if (thread instanceof Thread)
        {
            InstrumentationCallee.getThreadManager((Thread) thread).parentThreadId =
                InstrumentationCallee.getThreadManager().threadId;
        }
    }

    public static void setThreadName(Thread thread, String name)
    {
        InstrumentationCallee.getThreadManager(thread).name = name;
    }

    /**
     * Instruments the class anew, so that the interception methods registered since it was loaded
     * apply to it.
     */
    public static void retransform(Class c)
    {
        try
        {
            // Any failure goes to AnnotationHandler; the caller gets no exception.
            instrumentation.retransformClasses(new Class[]{c});
        } catch (Throwable t)
        {
            AnnotationHandler.handleThrowable(t);
        }
    }

    /**
     * The time in microseconds on the clock of the payloads.
     */
    public static long getCounter()
    {
        // nanoTime is monotonic with an arbitrary origin, so only differences count: 2_500_000 ns
        // apart reads as 2_500 µs apart.
        return System.nanoTime() / 1000;
    }

    /**
     * @param reactToCpuRecording whether a stop is reported as a finished recording
     */
    public static void setProbeRecording(String probeName, boolean recording, boolean events, boolean reactToCpuRecording)
    {
        ProbeContextImpl context = (ProbeContextImpl) AnnotationHandler.getJavaCollector().nameToProbeContext.get(probeName);
        // An unknown probe name is ignored.
        if (context != null)
        {
            context.setRecording(recording, events, reactToCpuRecording);
        }
    }

    /**
     * @param add             false to stop the tracking
     * @param keepAfterRemove whether the data of a stopped tracking is sent once more
     */
    public static void setProbeTracking(String probeName, TrackingInfo trackingInfo, boolean add, boolean keepAfterRemove)
    {
        ProbeContextImpl context = (ProbeContextImpl) AnnotationHandler.getJavaCollector().nameToProbeContext.get(probeName);
        // An unknown probe name is ignored.
        if (context != null)
        {
            context.setTracking(trackingInfo, add, keepAfterRemove);
        }
    }

    /**
     * JVMTI 1.1 cannot retransform classes.
     */
    public static boolean isJvmti11()
    {
        return !instrumentation.isRetransformClassesSupported();
    }

    /**
     * The next custom probe gets the id 1 again.
     */
    public static void resetProbeIds()
    {
        // Contexts already registered keep their ids; only probes registered later start again at
        // 1.
        nextProbeId = 1;
    }

    /**
     * Registers the controller MBean with the platform MBean server, once.
     */
    public static void registerMBean()
    {
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN_NAME);
            // A second call finds the name registered and adds nothing.
            if (!server.isRegistered(name))
            {
                server.registerMBean(new ControllerImpl(), name);
            }
        } catch (Exception e)
        {
            JavaCommunication.reportThrowable("could not register the MBean", e, false);
        }
    }

    /**
     * The component type as the servlet probe tells them apart: 1 servlet, 2 JSP page, 5 filter,
     * 0 for other classes.
     */
    public static int getComponentType(Class c)
    {
        // JspPage is tested before Servlet because a JSP page is also a servlet; a class that is
        // both servlet and filter counts as a servlet.
        if (isOfType(c, "javax.servlet.jsp.JspPage"))
        {
            return 2;
        } else if (isOfType(c, "javax.servlet.Servlet"))
        {
            return 1;
        } else if (isOfType(c, "javax.servlet.Filter"))
        {
            return 5;
        }
        return 0;
    }

    private static boolean isOfType(Class c, String typeName)
    {
        // Matches by name, so the servlet classes need not be visible to the agent's class loader.
        // Walks the superclasses and, recursively, all their interfaces; a null class is no match.
        for (; c != null; c = c.getSuperclass())
        {
            if (c.getName().equals(typeName))
            {
                return true;
            }
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++)
            {
                if (isOfType(interfaces[i], typeName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names a class as the frontend shows it, for example a servlet by its path or a web service
     * implementation by its interface.
     *
     * @param type the component type of the class
     */
    public static void registerDisplayName(String className, String displayName, int type)
    {
        // A second name for the same class replaces the first.
        displayNames.put(className, displayName);
    }

    /**
     * The display names by class name.
     */
    public static Map getDisplayNames()
    {
        // The synchronized map itself; iterating over it needs a lock on the map.
        return displayNames;
    }

    /**
     * The number of the snapshot that the frontend records into, -1 for none.
     */
    public static void setSnapshotNumber(int number)
    {
        snapshotNumber = number;
    }

    public static int getSnapshotNumber()
    {
        return snapshotNumber;
    }

    /**
     * Writes an HPROF heap dump.
     *
     * @param fileName     the file, or null for a temporary file
     * @param live         whether only live objects are dumped, after a full GC
     * @param deleteOnExit whether the file is deleted when the JVM exits
     * @return the file's path, or null if the dump failed
     */
    public static String triggerHprofDump(String fileName, boolean live, boolean deleteOnExit)
    {
        try
        {
            File file;
            if (fileName == null)
            {
                file = File.createTempFile("jfal", ".hprof");
                // dumpHeap refuses to overwrite a file
                file.delete();
            } else
            {
                file = new File(fileName);
            }
            // A relative fileName is resolved against the working directory.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), live);
            if (deleteOnExit)
            {
                // Registered only after a successful dump.
                file.deleteOnExit();
            }
            return file.getAbsolutePath();
        } catch (Exception e)
        {
            JavaCommunication.reportThrowable("could not dump the heap", e, false);
            return null;
        }
    }

    /**
     * The directory of the compiled script classes.
     */
    public static File getScriptDir()
    {
        // Before start sets configurationDirectory, this is a relative "scripts" in the working
        // directory.
        return new File(configurationDirectory, "scripts");
    }
}
