package com.zendeno.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.java.Configuration;
import com.zendeno.agent.java.JavaAgentManager;
import com.zendeno.agent.java.JavaAgentRecordParameters;
import com.zendeno.agent.java.JavaCommunication;
import com.zendeno.agent.java.Transformer;
import com.zendeno.agent.triggers.ThresholdManager;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The agent's start, at the JVM's launch (-javaagent:jar[=options]) or loaded into a running JVM.
 * The options are comma separated: config=DIR names the directory with installation.properties
 * (the agent base dir if not given), id=ID the settings of this VM there, port=PORT the port on
 * which the frontend connects (AgentConstants.DEFAULT_PORT if not given, 0 for any free one).
 */
public class Agent
{
    private static final String DEFAULT_VM_ID = "default";
    private static final String MBEAN_NAME = "com.zendeno.agent:type=Controller";

    private static Instrumentation instrumentation;
    private static File configurationDirectory;
    private static int snapshotNumber;

    public static void premain(String options, Instrumentation inst)
    {
        start(options, inst);
    }

    public static void agentmain(String options, Instrumentation inst)
    {
        start(options, inst);
    }

    private static synchronized void start(String options, Instrumentation inst)
    {
        if (instrumentation != null)
        {
            System.err.println("ZendeNo> The agent runs already.");
            return;
        }
        instrumentation = inst;
        try
        {
            Properties properties = new Properties();
            for (StringTokenizer st = new StringTokenizer(options == null ? "" : options, ","); st.hasMoreTokens();)
            {
                String option = st.nextToken();
                int index = option.indexOf('=');
                properties.setProperty(index > -1 ? option.substring(0, index) : option, index > -1 ? option.substring(index + 1) : "");
            }
            configurationDirectory = new File(properties.getProperty("config", AgentEnvironment.getAgentBaseDir().getPath()));

            JavaAgentManager.init(options == null ? "" : options);
            openPackages(inst);
            Configuration.init(configurationDirectory, properties.getProperty("id", DEFAULT_VM_ID));

            inst.addTransformer(Transformer.getInstance().setInstrumentation(inst), true);
            JavaAgentRecordParameters parameters = Configuration.getInstance().getRecordParameters();
            applyRecordParameters(parameters != null ? parameters : new JavaAgentRecordParameters());

            new Sampler("_zendeno_sampler").startConditional();
            JavaCommunication.start(Integer.parseInt(properties.getProperty("port", String.valueOf(AgentConstants.DEFAULT_PORT))));
            System.err.println("ZendeNo> Agent started");
        } catch (Throwable t)
        {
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
        inst.redefineModule(Object.class.getModule(), Collections.EMPTY_SET, Collections.EMPTY_MAP,
            Collections.singletonMap("java.io", agent), Collections.EMPTY_SET, Collections.EMPTY_MAP);
        Optional attach = ModuleLayer.boot().findModule("jdk.attach");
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
        InstrumentationCallee.setJFalconRecording(parameters.isRecordCallTree());
        InstrumentationCallee.setCallTreeRecording(parameters.isRecordCallTree());
        ThresholdManager.setTriggers(parameters.getTrigger());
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
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getAbsolutePath(), live);
            if (deleteOnExit)
            {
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
        return new File(configurationDirectory, "scripts");
    }
}
