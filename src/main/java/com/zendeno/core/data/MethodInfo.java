package com.zendeno.core.data;

/**
 * A class of the profiled application: id, name, the id of its package and its kind.
 */
public class MethodInfo {
    private final long classId;
    private final String className;
    private final long packageId;
    private final NodeKind kind;

    public MethodInfo(long classId, String className, long packageId, NodeKind kind) {
        this.classId = classId;
        this.className = className;
        this.packageId = packageId;
        this.kind = kind;
    }

    public long getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    /**
     * The name with its package, as the package grouping of heap aggregates reads it.
     */
    public String getFullName() {
        // Same value as getClassName, so class names given to the constructor must carry their
        // package.
        return className;
    }

    /**
     * The name of an array of this class.
     */
    public String getArrayName() {
        // "Foo" gives "Foo[ ]", with the space, as TotalHeapUsage names array aggregates.
        return className + "[ ]";
    }

    public long getPackageId() {
        return packageId;
    }

    public NodeKind getKind() {
        return kind;
    }

    /**
     * The class loader, null: the agent does not record it.
     */
    public String getClassLoaderInfo() {
        return null;
    }

    /**
     * The module, null: the agent does not record it.
     */
    public String getModuleInfo() {
        return null;
    }
}
