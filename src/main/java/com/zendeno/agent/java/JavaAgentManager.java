/*
 * Loads the native agent library and reaches the running virtual machine through the JDK attach
 * API, which it loads reflectively from jars added to the class path on first use. invoke is the
 * entry point: it attaches lazily, calls a named method on the attached object by reflection,
 * retries once after re-attaching, and passes any non-null result to a ReturnHandler. All attach
 * state is static and invoke is synchronized, so callers share one attachment. Around native
 * loads, the platform directory is prepended to java.library.path, and the old value is restored
 * afterwards.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.ControllerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class JavaAgentManager
{
    /**
     * -1 means not yet initialised; 0 means initialisation failed for good, so invoke throws at
     * once; a positive value is this process's id, used as the attach target.
     */
    private static int attachPid = -1;
    private static Class virtualMachineClass;
    /**
     * The attached machine object. It is null until attach succeeds, and invoke refuses to call
     * through while it is null.
     */
    private static Object vm;
    /**
     * Set before the first attempt, so loadAgentPath is tried at most once, whether or not it
     * succeeds.
     */
    private static boolean jvmtiEnabled = false;
    /**
     * Stays true after a failed load, so every later enableJvmti call returns false.
     */
    private static boolean jvmtiError = false;
    private static final String PROPERTY_JAVA_LIBRARY_PATH = "java.library.path";
    private static boolean detached;
    static Class stringClass;
    static Class classLoaderClass;

    private static native void init0(String args, Object[] monitors);

    private static native int getPid();

    /**
     * Loads the native library from the platform directory, then passes it the command arguments
     * and four monitor objects in heap, class, thread, dead-thread order.
     */
    public static void init(String cmdArgs)
    {
        String lib = getLibraryPath("jprofilerti");
        System.load(new File(lib).getAbsolutePath());
        init0(cmdArgs, new Object[] { new JavaAgentManager$HeapMonitor(), new JavaAgentManager$ClassMonitor(), new JavaAgentManager$ThreadMonitor(), new JavaAgentManager$DeadThreadMonitor() });
    }

    static String getLibraryPath(String library)
    {
        // Example: base dir /a/agent and platform descriptor p give /a/agent, a separator, p, a
        // separator, then the file name AgentEnvironment returns for the library.
        return AgentEnvironment.getAgentBaseDir() + File.separator + AgentEnvironment.getPlatformDescriptor() + File.separator + AgentEnvironment.getLibraryFileName(library);
    }

    public static boolean enableJvmti()
    {
        if (!jvmtiEnabled) {
            jvmtiEnabled = true;
            System.err.println("ZendeNo> Enabling JVMTI");
            // Prepended only around the load call. A null return means nothing changed, and
            // restoring null does nothing.
            String oldJavaLibraryPath = addToJavaLibraryPath(getNativeLibDir());
            try {
                invoke("loadAgentPath", new Class[] { (stringClass == null) ? (stringClass = $class$("java.lang.String")) : stringClass }, new Object[] { getLibraryPath("jprofilerti") }, null);
            } catch (Throwable e) {
                e.printStackTrace();
                jvmtiError = true;
            }
            setJavaLibraryPath(oldJavaLibraryPath);
        }
        return !jvmtiError;
    }

    private static File getNativeLibDir()
    {
        return new File(AgentEnvironment.getAgentBaseDir() + File.separator + AgentEnvironment.getPlatformDescriptor());
    }

    public static synchronized void invoke(String name, Class[] signature, Object[] params, JavaAgentManager$ReturnHandler callback)
            throws Exception
    {
        // A previous initialisation failure is permanent; no further attach is attempted.
        if (attachPid == 0)
            throw new JavaAgentManager$AttachException();
        Method m;
        if (attachPid == -1) {
            try {
                // lib is a sibling of the agent base directory: a base of /x/agent gives /x/lib.
                File libDir = new File(AgentEnvironment.getAgentBaseDir().getParentFile(), "lib");
                String osDescriptor = AgentEnvironment.getOSDescriptor();
                // For an OS descriptor "abc" this is lib/attachProviders/attachProviderAbc.jar,
                // added only if it exists; attachTools.jar is always added.
                File attachProviderJar = new File(libDir, "attachProviders" + File.separator + "attachProvider" + capitalizeFirstLetter(osDescriptor) + ".jar");
                if (attachProviderJar.exists()) {
                    ClasspathModificator.addClassPath(attachProviderJar);
                }
                ClasspathModificator.addClassPath(new File(libDir, "attachTools.jar"));
                virtualMachineClass = Class.forName("sun.tools.attach.HotSpotVirtualMachine", true, Thread.currentThread().getContextClassLoader());
                attachPid = getPid();
                // A non-positive pid skips attach and leaves vm null, so the check below throws. A
                // pid of 0 then also blocks later calls, while a negative one lets the next call
                // run setup again.
                if (attachPid > 0)
                    attach();
            } catch (Throwable e) {
                // Any failure during setup marks attaching as failed for good, is reported, and
                // becomes an AttachException.
                attachPid = 0;
                JavaCommunication.reportThrowable("attach init error", e, false);
                throw new JavaAgentManager$AttachException();
            }
        }
        if (vm == null) {
            throw new JavaAgentManager$AttachException();
        }
        Object res;
        try {
            try {
                // getMethod finds only public methods, declared or inherited, matched by name and
                // exact parameter types.
                m = virtualMachineClass.getMethod(name, signature);
                res = m.invoke(vm, params);
            } catch (Throwable e) {
                // re-attach once and retry
                try {
                    // Detach failures are ignored because the attach below replaces vm anyway.
                    Method detachMethod = virtualMachineClass.getMethod("detach");
                    detachMethod.invoke(vm);
                } catch (Throwable detachThrowable) {
                }
                // If re-attaching or the second call fails, the outer catch reports it under the
                // method name and throws AttachException.
                attach();
                m = virtualMachineClass.getMethod(name, signature);
                res = m.invoke(vm, params);
            }
        } catch (Throwable e) {
            JavaCommunication.reportThrowable(new StringBuilder().append("invoke ").append(name).append(" error").toString(), e, false);
            throw new JavaAgentManager$AttachException();
        }
        // The handler runs outside the try, so its own exceptions are neither wrapped nor reported
        // here.
        if ((res != null) && (callback != null))
            callback.handleReturn(res);
    }

    private static void attach()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        // The platform directory is on java.library.path only during the static attach call, and
        // finally restores it even if attach throws.
        String oldJavaLibraryPath = addToJavaLibraryPath(getNativeLibDir());
        try {
            Method m = virtualMachineClass.getMethod("attach", new Class[] { (stringClass == null) ? (stringClass = $class$("java.lang.String")) : stringClass });

            // The pid is passed as its decimal string; for example, 4242 becomes "4242".
            vm = m.invoke(null, new Object[] { String.valueOf(attachPid) });
        } finally {
            setJavaLibraryPath(oldJavaLibraryPath);
        }
    }

    public static String capitalizeFirstLetter(String string)
    {
        // An empty string makes charAt throw StringIndexOutOfBoundsException. Otherwise only the
        // first character changes: "abc" becomes "Abc".
        char firstChar = string.charAt(0);
        if (Character.isUpperCase(firstChar))
            return string;
        StringBuffer sb = new StringBuffer();
        sb.append(Character.toUpperCase(firstChar));
        sb.append(string.substring(1));
        return sb.toString();
    }

    public static String addToJavaLibraryPath(File path)
    {
        if (path == null)
            return null;
        String oldLibraryPath = System.getProperty("java.library.path");

        String newLibraryPath = path.getPath();
        // Example: an old value /usr/lib and the path /a/p give /a/p, the path separator, then
        // /usr/lib. A blank old value is replaced by the path alone and is returned for restoring.
        if ((oldLibraryPath != null) && (oldLibraryPath.trim().length() != 0)) {
            // A substring match counts as already present, so nothing is set and null is returned.
            if (oldLibraryPath.contains(newLibraryPath)) {
                return null;
            }
            newLibraryPath = newLibraryPath + File.pathSeparator + oldLibraryPath;
        }
        setJavaLibraryPath(newLibraryPath);

        return oldLibraryPath;
    }

    private static boolean setJavaLibraryPath(String oldJavaLibraryPath)
    {
        // null means the caller has nothing to restore.
        if (oldJavaLibraryPath == null) {
            return true;
        }
        System.setProperty("java.library.path", oldJavaLibraryPath);
        try
        {
            // If the field is missing or cannot be made accessible, the property stays changed but
            // false is returned.
            Class clsClassLoader = (classLoaderClass == null) ? (classLoaderClass = $class$("java.lang.ClassLoader")) : classLoaderClass;

            // clear the cached paths so the class loader re-reads java.library.path
            Field field = clsClassLoader.getDeclaredField("sys_paths");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void detachForZendeNo()
            throws MalformedURLException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException
    {
        Agent.setSnapshotNumber(-1);
        System.err.println("ZendeNo> Detaching for ZendeNo");

        Transformer.getInstance().remove();
        JFalconRecorder.detach();
        JFalconRecorder.stopAllJFalconRecording();
        RegistrationClient.terminate();
        // A failed enable is only printed; the controller is re-enabled and detached is set
        // regardless.
        if (!enableJvmti()) {
            System.err.println("ZendeNo> ERROR: could not enable JVMTI");
        }
        ControllerImpl.setPublicControllerDisabled(false);
        detached = true;
    }

    public static boolean isDetached()
    {
        return detached;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, with the original exception as its
     * cause.
     */
    static Class $class$(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
