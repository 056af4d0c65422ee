/* Stand-in for a part of the native profiling engine; the class comment says which. */
package engine;

/**
 * Stands in for the callee class that the native profiling engine puts on the boot class path: the
 * methods that the weaver routes to a probe call it, also from the JDK's classes. It hands the
 * calls to the target that the weaver sets; calls made while a call is handed on, by the probe
 * itself, are not handed on. It refers only to the JDK's classes, so that the boot class loader
 * can load it.
 */
public abstract class Hook {
    public static volatile Hook target;

    private static final ThreadLocal active = new ThreadLocal();

    public static void enter(Object[] args, int number, Object instance, Class c, String className, String methodName, String signature) {
        call(0, args, number, instance, c, className, methodName, signature);
    }

    public static void exit(Object value, int number, Object instance, Class c, String className, String methodName, String signature) {
        call(1, value, number, instance, c, className, methodName, signature);
    }

    public static void exceptionExit(Throwable t, int number, Object instance, Class c, String className, String methodName, String signature) {
        call(2, t, number, instance, c, className, methodName, signature);
    }

    private static void call(int kind, Object value, int number, Object instance, Class c, String className, String methodName, String signature) {
        Hook hook = target;
        if (hook == null || active.get() != null) {
            return;
        }
        active.set(Boolean.TRUE);
        try {
            hook.dispatch(kind, value, number, instance, c, className, methodName, signature);
        } catch (Throwable t) {
            // a failing probe does not change the application's call
        } finally {
            active.set(null);
        }
    }

    /**
     * @param kind 0 entry (value: the arguments), 1 exit (the return value), 2 exit by an exception
     */
    protected abstract void dispatch(int kind, Object value, int number, Object instance, Class c, String className, String methodName, String signature) throws Throwable;
}
