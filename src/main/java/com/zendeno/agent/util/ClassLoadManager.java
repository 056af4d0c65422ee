package com.zendeno.agent.util;

import com.zendeno.agent.Agent;
import com.zendeno.agent.util.collection.WeakIdentityHashMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * manage loading script classes with proper class loaders.
 */
public class ClassLoadManager {

    /**
     * Keys are held weakly and by identity. Values are WeakReferences, so a script class loader
     * can be collected, and a new one is then made on the next lookup.
     */
    private WeakIdentityHashMap classLoaderToScriptClassLoader = new WeakIdentityHashMap();

    private HashMap fileToBytes = new HashMap();

    /**
     * Get the Class that corresponds to the specified name, using the script class loader.
     */
    public synchronized Class getAgentScriptClass(String className, ClassLoader loader) throws ClassNotFoundException {
        ScriptClassLoader scriptClassLoader = getScriptClassLoader(loader);

        // A name without a dot is resolved in the Agent package. A dotted name is used as is, with
        // its package taken up to and including the last dot: "a.b.C" gives "a.b.".
        String pckg = Agent.class.getPackage().getName() + ".";
        String fullyQualifiedClassName = pckg + className;
        int index = className.lastIndexOf(".");
        if (index > -1) {
            fullyQualifiedClassName = className;
            pckg = className.substring(0, index + 1);
        }

        // Must be set before Class.forName, which loads through this loader and initializes the
        // class.
        scriptClassLoader.setDirResource(Agent.getScriptDir(), pckg, fullyQualifiedClassName);

        return Class.forName(fullyQualifiedClassName, true, scriptClassLoader);
    }

    /**
     * Get the Class that corresponds to the specified name, using the script class loader.
     */
    public synchronized Class getClass(String className, Map classNameToBytes, ClassLoader loader) throws ClassNotFoundException {
        ScriptClassLoader scriptClassLoader = getScriptClassLoader(loader);

        // The byte map has to be on the loader before forName triggers loading of className.
        scriptClassLoader.setByteResource(classNameToBytes, className);

        return Class.forName(className, true, scriptClassLoader);
    }


    /**
     * Get the script class loader that corresponds to a specific class loader.
     */
    private ScriptClassLoader getScriptClassLoader(ClassLoader loader) {
        ScriptClassLoader scriptClassLoader = null;
        // A new loader is needed both when there is no entry and when the referenced loader has
        // been collected.
        Reference classLoaderRef = (Reference) classLoaderToScriptClassLoader.get(loader);
        if (classLoaderRef != null) {
            scriptClassLoader = (ScriptClassLoader) classLoaderRef.get();
        }

        if (scriptClassLoader == null) {
            scriptClassLoader = new ScriptClassLoader(loader, this);
            classLoaderToScriptClassLoader.put(loader, new WeakReference(scriptClassLoader));
        }
        return scriptClassLoader;
    }

    /**
     * Returns the map itself, so changes by callers affect this manager.
     */
    HashMap getFileToBytes() {
        return fileToBytes;
    }
}
