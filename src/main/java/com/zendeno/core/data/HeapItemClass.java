/*
 * Identifies a heap item by an ArrayKind and a class id, resolves a display name for it from a
 * class-info map, and caches that name. writeExternal and readExternal stream the type as a short
 * and the class id as an id. writeNull emits a record of the same layout with zeros. HeapAggregate
 * and HeapGroup build on this identity and naming.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.Streamable;
import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.comm.connection.DescriptorConnection;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.io.IOException;

/**
 * A base class for classes that support writing a class descriptor.
 */
public class HeapItemClass implements Streamable {


    protected ArrayKind type;
    protected long classId;
    /**
     * Filled by cacheClassName; getClassName retries while it is null or begins with "<unknown".
     */
    private String cachedName;

    public HeapItemClass() {
    }

    public HeapItemClass(ArrayKind type, long classId) {
        this.type = type;
        this.classId = classId;
    }

    public long getClassId() {
        return classId;
    }

    public ArrayKind getType() {
        return type;
    }

    public void setType(ArrayKind type) {
        this.type = type;
    }

    public Descriptor getDescriptor(Connection connection) {
        // The connection must be a DescriptorConnection, otherwise the cast throws
        // ClassCastException.
        DescriptorConnection reader = (DescriptorConnection) connection;
        return reader.getClassDescriptor(type, classId);
    }

    /**
     * The name is recomputed while it is missing or still starts with "<unknown", so it can
     * resolve once class info is available. An INSTANCE type, or an OBJECT_ARRAY with a nonzero
     * class id, with null classInfo skips the lookup and returns the cached value, which may be
     * null.
     */
    public String getClassName(LongKeyedMap<MethodInfo> classInfo) {
        // computeClassName reads classInfo only for instance types and non-zero object arrays,
        // which is why other types may be resolved with a null map.
        if ((cachedName == null || cachedName.startsWith("<unknown"))
                && (classInfo != null || (type != ArrayKind.INSTANCE && (type != ArrayKind.OBJECT_ARRAY || classId == 0))))
            cacheClassName(classInfo);
        return cachedName;
    }

    public void cacheClassName(LongKeyedMap<MethodInfo> classInfo) {
        cachedName = computeClassName(classInfo);
    }

    /** getClassName and cacheClassName under the names that the views call. */
    public String getName(LongKeyedMap<MethodInfo> classInfo) {
        return getClassName(classInfo);
    }

    public void applyMethodInfos(LongKeyedMap<MethodInfo> classInfo) {
        // Unlike getClassName, this always recomputes, replacing even a resolved name.
        cacheClassName(classInfo);
    }

    public void setCachedName(String cachedName) {
        this.cachedName = cachedName;
    }

    /**
     * For class-independent types only the type is compared, and hashCode then leaves out classId.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HeapItemClass)
            return ((HeapItemClass) o).type == type
                    && (type.isClassIndependent() || ((HeapItemClass) o).classId == classId);
        return false;
    }

    @Override
    public int hashCode() {
        if (type != null && type.isClassIndependent())
            return type.getId();
        // Folds the two halves of the long: a class id of 0x100000002 hashes to 1 ^ 2 = 3.
        return (int) (classId ^ (classId >>> 32));
    }

    @Override
    public void writeExternal(StreamOutput output, int version) throws IOException {
        // The type id is written as a short here, whereas HeapAggregate.write uses an int.
        output.writeShort(type.getId());
        output.writeId(classId);

    }

    @Override
    public void readExternal(StreamInput input, int version) throws IOException {
        type = ArrayKind.fromId(input.readShort());
        classId = input.readId();
    }

    public static void writeNull(StreamOutput output) throws IOException {
        // Same layout as writeExternal, with a type id and class id of zero.
        output.writeShort(0);
        output.writeId(0L);
    }

    private String computeClassName(LongKeyedMap<MethodInfo> classInfo) {
        // Switches on getType(), so a subclass override decides the type. Names for unresolvable
        // classes begin with "<unknown", which makes getClassName try again later.
        switch (getType()) {
            case BOOLEAN_ARRAY:
                return "boolean[ ]";
            case BYTE_ARRAY:
                return "byte[ ]";
            case CHAR_ARRAY:
                return "char[ ]";
            case SHORT_ARRAY:
                return "short[ ]";
            case INT_ARRAY:
                return "int[ ]";
            case FLOAT_ARRAY:
                return "float[ ]";
            case LONG_ARRAY:
                return "long[ ]";
            case DOUBLE_ARRAY:
                return "double[ ]";
            case OBJECT_ARRAY:
                if (classId == 0)
                    return "<class>[ ]";
                MethodInfo methodInfo = classInfo.get(getClassId());
                if (methodInfo == null)
                    return "<unknown class>[ ]";
                return methodInfo.getArrayName();
            case CLASS:
                return "java.lang.Class";
            case INSTANCE:
                methodInfo = classInfo.get(getClassId());
                return methodInfo == null ? "<unknown class>" : methodInfo.getClassName();
            default:
                return "<unknown type>";
        }
    }

    public boolean isNamedInstance(LongKeyedMap<MethodInfo> classInfo) {
        // The instance case resolves the name through getClassName and may cache it there; the
        // object-array case only checks that the class id has an entry.
        return (getType() == ArrayKind.INSTANCE && !getClassName(classInfo).equals("java.lang.Class")) || (getType() == ArrayKind.OBJECT_ARRAY && classInfo.get(getClassId()) != null);
    }

    @Override
    public String toString() {
        return "HeapItemClass{" +
                "type=" + type +
                ", classId=" + classId +
                ", cachedName='" + cachedName + '\'' +
                '}';
    }
}
