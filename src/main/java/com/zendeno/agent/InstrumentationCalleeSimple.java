package com.zendeno.agent;

/**
 * Callee methods called from modified bytecode.
 */
public class InstrumentationCalleeSimple
{
    /**
     * Resolved lazily on the first class-loading check and reused by __zendeno_loadClass, which
     * fails if that check has not run yet.
     */
    private static ClassLoader systemClassLoader;

    /**
     * On while call tree recording is.
     */
    static boolean allocRecording = false;

    /**
     * Off in attach mode.
     */
    static boolean arrayRecording = true;

    private static native void registerAllocation0(Object object, Class type);

    /**
     * The engine records every rate-th allocation, 10 by default.
     */
    public static native void setAllocationRate(int rate);

    /**
     * The recorded allocations, 4 longs each: the CallStacks node of the thread's call stack, the
     * method id that names the class, the size and 1 if the object is alive, else 0.
     */
    public static native long[] getAllocations();

    /**
     * Checks whether the specified class loader differs from the system class
     * loader. If so, check whether the specified class is a com.zendeno.agent class.
     *
     * @param cl classloader
     * @param c  class
     */
    public static boolean __zendeno_useSystemClassLoader(Object cl, String c)
    {
        try
        {
            if (systemClassLoader == null)
            {
                systemClassLoader = ClassLoader.getSystemClassLoader();
            }
            // Only agent classes asked for by a non-system loader are redirected, so a single copy
            // exists; the generated __ZendeNo_ classes stay with the requesting loader.
            return cl instanceof ClassLoader && systemClassLoader != cl && c.startsWith("com.zendeno.agent") && !c
                .startsWith("com.zendeno.agent.__ZendeNo_");
        } catch (Throwable ex)
        {
            // Any failure here, even during early startup, means the normal loader handles the
            // class.
            return false;
        }
    }

    /**
     * Delegates to {@link ClassLoader#loadClass(String)} with the system classloader.
     */
    public static Class __zendeno_loadClass(String name) throws ClassNotFoundException
    {
        return systemClassLoader.loadClass(name);
    }

    /**
     * Records an allocated object if allocation recording is enabled.
     *
     * @param o object that may be garbage collected
     */
    public static void registerAllocation(Object o)
    {
        if (allocRecording)
        {
            registerAllocation0(o, o.getClass());
        }
    }

    /**
     * Records an array of dimension numDims allocated.
     *
     * @param o array object that may be garbage collected
     */
    public static void registerArrayAllocation(Object o, int numDims)
    {
        if (allocRecording && arrayRecording)
        {
            if (numDims > 1)
            {
                // Recurses into sub-arrays first, so for new int[2][3] the two inner arrays are
                // recorded before the outer one; a null inner element would throw.
                Object[] objs = (Object[]) o;
                for (int i = 0; i < objs.length; i++)
                    registerArrayAllocation(objs[i], numDims - 1);
            }
            registerAllocation0(o, o.getClass());
        }

    }
}
