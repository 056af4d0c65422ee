/*
 * Builds a probe from an XML element that names scripts for meta data, for telemetry and, per
 * methodGroup, for enter, exit and exception events of each listed method. On each interception
 * while the context records, it finds the class loader of the instance or class, loads or reuses
 * the three scripts for that loader and method, and evaluates the matching one with the context,
 * the instance and the arguments, return value or exception. Script failures are printed to
 * TriggerLog.out instead of reaching the intercepted code. Meta data and telemetry scripts load
 * from the system class loader.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.MethodIdentifier;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigHelper;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CustomProbe extends AbstractInterceptorProbe implements TelemetryProbe
{
    private String classNameMetaData;
    private String classNameTelemetryData;

    /**
     * Maps each class loader to a WeakReference to its own method-to-Scripts map. It is
     * synchronized because interceptions on several threads share it.
     */
    private Map classLoaderToScriptMap = Collections.synchronizedMap(new WeakIdentityHashMap());

    Script telemetryDataScript;
    /**
     * Kept apart from the null check so that a telemetry script that failed to load, leaving null,
     * is not loaded again on every call.
     */
    private boolean telemetryScriptLoaded = false;
    /**
     * Filled only in the constructor and read afterwards; each key maps to the ScriptNames of its
     * group.
     */
    private Map methodIdentifierToNames = new HashMap();
    private boolean ignoreRecursive;
    private String name;
    private String description;

    /**
     * Each thread reuses one MethodIdentifier as a lookup key to avoid an allocation per call.
     * Because it is re-initialized on every call, it must never be stored as a map key.
     */
    private ThreadLocal lookupMethodIdentifier = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new MethodIdentifier();
        }
    };

    public CustomProbe(XMLElement element) throws IOException
    {
        ignoreRecursive = element.getBooleanAttribute("ignoreRecursiveCalls", false);
        classNameMetaData = ConfigHelper.getClassName(element, "metaDataScript");
        classNameTelemetryData = ConfigHelper.getClassName(element, "telemetryDataScript");
        name = element.getStringAttribute("name", "Unknown");
        description = element.getStringAttribute("description", "[No description set]");

        // Only children named methodGroup, in any letter case, are read; other children are
        // ignored.
        Vector children = element.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            XMLElement methodGroupElement = (XMLElement)children.get(i);
            if (methodGroupElement.getName().equalsIgnoreCase("methodGroup"))
            {
                // One ScriptNames instance is shared by every method listed in the group.
                ScriptNames scriptNames = new ScriptNames
                (
                    ConfigHelper.getClassName(methodGroupElement, "enterScript"),
                    ConfigHelper.getClassName(methodGroupElement, "exitScript"),
                    ConfigHelper.getClassName(methodGroupElement, "exceptionScript")
                );

                XMLElement methodsElement = ConfigHelper.getFirstChild(methodGroupElement, "methods");

                Vector methods = methodsElement.getChildren();
                for (int j = 0; j < methods.size(); j++)
                {
                    XMLElement methodElement = (XMLElement)methods.get(j);
                    // If the same method appears in two groups, the later put replaces the
                    // earlier, so the last group wins.
                    MethodIdentifier methodIdentifier = new MethodIdentifier(methodElement);
                    methodIdentifierToNames.put(methodIdentifier, scriptNames);
                }
            }
        }
        // The super constructor asked for the meta data before the script names were set.
        metaData = (MetaDataImpl)getMetaData();
    }

    public void interceptionEnter(InterceptorContext context, Object instance, Class clazz, String name, String msname, String msargs, Object[] args)
    {
        try
        {
            if (context.isRecording())
            {
                MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
                methodIdentifier.init(name, msname, msargs);
                Scripts scripts = getScripts(instance, clazz, methodIdentifier);
                if (scripts != null && scripts.enterScript != null)
                {
                    // Script arguments are context, instance, then the call's arguments. For
                    // example, 3 arguments give length 5 with them at indices 2 to 4, and null
                    // arguments give length 2.
                    int argsLength = 2 + (args != null ? args.length : 0);
                    Object[] objects = new Object[argsLength];
                    objects[0] = context;
                    objects[1] = instance;
                    if (args != null)
                    {
                        System.arraycopy(args, 0, objects, 2, args.length);
                    }

                    scripts.enterScript.evaluate(objects);
                }
            }
        }
        catch (Throwable t)
        {
            // Any error, including one from the script, is logged and swallowed so that the
            // intercepted method continues.
            t.printStackTrace(TriggerLog.out);
        }
    }

    public void interceptionExit(InterceptorContext context, Object instance, Class clazz, String name, String msname, String msargs, Object retVal)
    {
        try
        {
            if (context.isRecording())
            {
                MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
                methodIdentifier.init(name, msname, msargs);

                Scripts scripts = getScripts(instance, clazz, methodIdentifier);
                if (scripts != null)
                {
                    // The exit script receives exactly three values: context, instance and return
                    // value.
                    if (scripts.exitScript != null)
                        scripts.exitScript.evaluate(new Object[]{context, instance, retVal});
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.out);
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Object instance, Class clazz, String name, String msname, String msargs, Throwable exception)
    {
        try
        {
            if (context.isRecording())
            {
                MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
                methodIdentifier.init(name, msname, msargs);
                Scripts scripts = getScripts(instance, clazz, methodIdentifier);
                if (scripts != null)
                {
                    // The exception script receives context, instance and the thrown exception, in
                    // that order.
                    if (scripts.exceptionScript != null)
                        scripts.exceptionScript.evaluate(new Object[]{context, instance, exception});
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.out);
        }
    }

    /**
     * Called first from the super constructor, when both metaData and classNameMetaData are still
     * null, so that call returns null. The constructor then calls it again, and the caller stores
     * the result. Each call made while metaData is null loads the script and evaluates it anew.
     */
    public ProbeMetaData getMetaData()
    {
        try
        {
            if (metaData != null)
            {
                return metaData;
            }
            if (classNameMetaData == null)
            {
                return null;
            }

            Script metaDataScript = loadScript(classNameMetaData, ClassLoader.getSystemClassLoader());
            if (metaDataScript == null)
            {
                return null;
            }

            // This local shadows the field and is only returned; assigning the field is left to
            // the caller.
            ProbeMetaData metaData = ProbeMetaData.create(name);
            // A description of only whitespace is not applied, so whatever ProbeMetaData.create
            // set stays.
            if (description.trim().length() > 0)
            {
                metaData.description(description);
            }

            // The script fills in the fresh meta data object, which is passed as its single
            // argument.
            metaDataScript.evaluate(new Object[]{metaData});

            return metaData;
        }
        catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.out);
            return null;
        }
    }

    public void fillTelemetryData(ProbeContext context, int ints[])
    {
        try
        {
            if (classNameTelemetryData == null)
            {
                return;
            }

            // The script is loaded on the first call only. After that the stored result is reused,
            // even a null one.
            if (!telemetryScriptLoaded)
            {
                telemetryDataScript = loadScript(classNameTelemetryData, ClassLoader.getSystemClassLoader());
                telemetryScriptLoaded = true;
            }

            if (telemetryDataScript != null)
            {
                telemetryDataScript.evaluate(new Object[]{context, ints});
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace(TriggerLog.out);
        }
    }

     public InterceptionMethod[] getInterceptionMethods()
     {
         return null;
     }

    /**
     * Loader choice is the instance's class loader first, then the given class's, then the system
     * loader. Scripts are cached per loader and per method, so the same method in two loaders gets
     * separately loaded scripts.
     */
    private Scripts getScripts(Object instance, Class clazz, MethodIdentifier methodIdentifier)
    {
        ClassLoader classLoader = null;
        if (instance != null)
        {
            classLoader = instance.getClass().getClassLoader();
        }
        else if (clazz != null)
        {
            classLoader = clazz.getClassLoader();
        }
        // Classes from the bootstrap loader report null, so those calls use the system loader.
        if (classLoader == null)
        {
            classLoader = ClassLoader.getSystemClassLoader();
        }

        Map profileToScriptsMap = null;
        Reference reference = (Reference)classLoaderToScriptMap.get(classLoader);
        if (reference != null)
        {
            profileToScriptsMap = (Map)reference.get();
        }
        // A missing entry or a cleared reference both lead to a new map, after which the scripts
        // are loaded again.
        if (profileToScriptsMap == null)
        {
            profileToScriptsMap = Collections.synchronizedMap(new HashMap());
            classLoaderToScriptMap.put(classLoader, new WeakReference(profileToScriptsMap));
        }

        Scripts scripts = (Scripts)profileToScriptsMap.get(methodIdentifier);
        // Methods with no configured ScriptNames return null and are not cached, so this lookup
        // repeats on each such call.
        if (scripts == null)
        {
            ScriptNames scriptNames = (ScriptNames)methodIdentifierToNames.get(methodIdentifier);
            if (scriptNames != null)
            {
                scripts = new Scripts
                (
                    loadScript(scriptNames.enterScript, classLoader),
                    loadScript(scriptNames.exitScript, classLoader),
                    loadScript(scriptNames.exceptionScript, classLoader)
                );
                // The stored key replaces the per-thread identifier, which the next call on this
                // thread would re-initialize and so corrupt the key.
                profileToScriptsMap.put(findStoredIdentifier(methodIdentifier), scripts);
            }
        }

        return scripts;
    }

    /**
     * Linear scan for the equal key held in methodIdentifierToNames. It returns the argument
     * itself when no key is equal.
     */
    private MethodIdentifier findStoredIdentifier(MethodIdentifier methodIdentifier)
    {
        Iterator iterator = methodIdentifierToNames.keySet().iterator();
        while (iterator.hasNext())
        {
            Object key = iterator.next();
            if (methodIdentifier.equals(key))
            {
                return (MethodIdentifier)key;
            }
        }
        return methodIdentifier;
    }

    /**
     * A null or empty name gives null without a load attempt, and a failed load is logged and also
     * gives null, so a Scripts may hold null entries.
     */
    private Script loadScript(String className, ClassLoader classLoader)
    {
        if (className == null || className.length() == 0)
        {
            return null;
        }
        try
        {
            return TriggerManager.getAgentScript(className, classLoader);
        }
        catch (Throwable t)
        {
            TriggerLog.out.println("Could not load script " + className);
            t.printStackTrace(TriggerLog.out);
            return null;
        }
    }

    public Collection getMethodIdentifiers()
    {
        // Returns the live key set of the map, not a copy.
        return methodIdentifierToNames.keySet();
    }

    public boolean isIgnoreRecursive()
    {
        return ignoreRecursive;
    }

    /**
     * Holds the loaded scripts for one method under one class loader; any of them may be null.
     */
    static class Scripts
    {
        Script enterScript;
        Script exitScript;
        Script exceptionScript;

        private Scripts(Script enterScript, Script exitScript, Script exceptionScript)
        {
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }
    }

    /**
     * Class names read from one methodGroup, shared by all methods in that group; any may be null
     * or empty.
     */
    static class ScriptNames
    {
        String enterScript;
        String exitScript;
        String exceptionScript;

        private ScriptNames(String enterScript, String exitScript, String exceptionScript)
        {
            this.enterScript = enterScript;
            this.exitScript = exitScript;
            this.exceptionScript = exceptionScript;
        }
    }
}
