package com.zendeno.core.data;

/**
 * A method of the profiled application with its declaring class.
 */
public class MethodDesc {
    private final long id;
    private final String methodName;
    private final String methodSignature;
    private final MethodInfo classDesc;

    public MethodDesc(long id, String methodName, String methodSignature, MethodInfo classDesc) {
        this.id = id;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
        this.classDesc = classDesc;
    }

    public long getId() {
        return id;
    }

    /**
     * For classes of kind CUMULATION_CLASS this holds the name of the cumulated classes.
     */
    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    /**
     * The declaring class; null when it is not known.
     */
    public MethodInfo getClassDesc() {
        return classDesc;
    }

    /**
     * The method as text: class, name and signature.
     */
    public String getDescription() {
        // Class com.a.B, name run and signature ()V give "com.a.B.run()V"; without a class only
        // "run()V". Name and signature are joined with no separator.
        return (classDesc == null ? "" : classDesc.getClassName() + ".") + methodName + methodSignature;
    }
}
