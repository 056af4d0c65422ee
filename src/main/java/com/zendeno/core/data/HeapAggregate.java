/*
 * Holds the instance count, shallow size and retained size of one heap item class, keyed by the
 * inherited type and class id, and combines such aggregates. merge and mergeSets add counts and
 * shallow sizes into copies, while add does the same in place. write and the DataInput constructor
 * carry only the header, with the class id passed through an IdMapper. writeExternal and
 * readExternal append count and shallow size to the inherited header. computePackageName gives the
 * package that HeapGroup partitions by.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.io.IdMapper;
import com.zendeno.core.model.classes.ObjectClass;
import com.zendeno.core.util.metrics.MetricSet;
import com.zendeno.core.util.metrics.MetricSets;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instance count and sizes aggregated for one heap item class.
 */
public class HeapAggregate extends HeapItemClass implements HeapValue, HeapElement, ObjectClass, Cloneable {
    /**
     * Sentinel package names that computePackageName returns; isDefaultPackage and
     * isPrimitiveArrays test for them.
     */
    protected static final String DEFAULT_PACKAGE = "[default package]";
    protected static final String PRIMITIVE_ARRAYS_PACKAGE = "[primitive arrays]";

    private long instanceCount;
    private long shallowSize;
    private long retainedSize;

    /**
     * Returns null if either set is null. Keys match by HeapItemClass.equals. An aggregate from b
     * that equals one from a becomes, as the map's value, a merged copy, and neither input element
     * is changed. The result holds one aggregate per distinct key.
     */
    public static Set<HeapAggregate> mergeSets(Set<HeapAggregate> a, Set<HeapAggregate> b) {
        if (a == null || b == null)
            return null;

        Map<HeapAggregate, HeapAggregate> map = new HashMap<HeapAggregate, HeapAggregate>(a.size() + 1);
        boolean done = false;
        // If a or b is modified while being iterated, the whole merge is retried. Entries put
        // before the failure are discarded on the retry.
        while (!done) {
            try {
                map.clear();
                for (HeapAggregate ha : a)
                    map.put(ha, ha);

                for (HeapAggregate hb : b) {
                    HeapAggregate hc = map.get(hb);
                    if (hc != null)
                        hb = hb.merge(hc);

                    map.put(hb, hb);
                }

                done = true;
            } catch (ConcurrentModificationException ex) {
                done = false;
            }
        }

        return new HashSet<HeapAggregate>(map.values());
    }

    public HeapAggregate() {
    }

    /**
     * Reads the layout that write produces: an int type id, then a long class id that the mapper
     * translates.
     */
    public HeapAggregate(DataInput input, IdMapper mapper) throws IOException {
        type = ArrayKind.fromId(input.readInt());
        classId = mapper.mapId(input.readLong());
    }

    public static void skipHeader(DataInput input) throws IOException {
        // Skips the 4-byte type id and the 8-byte class id that write emits, so a reader can pass
        // over a header without an IdMapper.
        input.skipBytes(4 + 8);
    }

    public HeapAggregate(ArrayKind type, long classId) {
        super(type, classId);
    }

    public static boolean isPrimitiveArrays(String className) {
        return PRIMITIVE_ARRAYS_PACKAGE.equals(className);
    }

    public static boolean isDefaultPackage(String className) {
        return DEFAULT_PACKAGE.equals(className);
    }

    @Override
    public long getInstanceCount() {
        return instanceCount;
    }

    @Override
    public long getShallowSize() {
        return shallowSize;
    }

    public void setInstanceCount(long instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setShallowSize(long shallowSize) {
        this.shallowSize = shallowSize;
    }

    public void addInstance(long instanceSize) {
        ++ instanceCount;
        shallowSize += instanceSize;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void setRetainedSize(long retainedSize) {
        this.retainedSize = retainedSize;
    }

    /**
     * Compound assignment converts each product back to long, truncating toward zero: a count of 7
     * scaled by 0.5 gives 3.
     */
    public void scale(double scale) {
        instanceCount *= scale;
        shallowSize *= scale;
        retainedSize *= scale;
    }

    /**
     * Returns a new aggregate and leaves both operands unchanged; the retained size and its
     * exactness flag come from this aggregate's copy only.
     */
    public HeapAggregate merge(HeapAggregate b) {
        HeapAggregate result = copy();
        result.instanceCount += b.instanceCount;
        result.shallowSize += b.shallowSize;
        return result;
    }

    /**
     * Adds in place, unlike merge; retained size is not summed, and HeapGroup overrides this to
     * also record the child.
     */
    public void add(HeapAggregate b) {
        instanceCount += b.instanceCount;
        shallowSize += b.shallowSize;
    }

    /**
     * Count and size follow the header, in the order readExternal reads them.
     */
    @Override
    public void writeExternal(StreamOutput output, int version) throws IOException {
        super.writeExternal(output, version);

        // Retained size and its exactness flag are not part of the stream, so readExternal leaves
        // them at their current values.
        output.writeLong(instanceCount);
        output.writeLong(shallowSize);
    }

    @Override
    public void readExternal(StreamInput input, int version) throws IOException {
        super.readExternal(input, version);

        instanceCount = input.readLong();
        shallowSize = input.readLong();
    }

    /**
     * A shallow field copy through Object.clone, which succeeds because the class implements
     * Cloneable; reference fields, such as a subclass's lists, are shared with the copy.
     */
    public final HeapAggregate copy() {
        try {
            return (HeapAggregate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(DataOutput output, IdMapper mapper) throws IOException {
        output.writeInt(type.getId());
        // The mapper turns the in-memory class id back into the stored id, the reverse of the
        // DataInput constructor.
        output.writeLong(mapper.unmapId(classId));
    }

    public void toMap(Map<String, String> map) {
        // A null class-info map makes getClassName skip the lookup for instance types and non-zero
        // object arrays, so the name may be null or one cached earlier.
        map.put("name", getClassName((LongKeyedMap<MethodInfo>) null));
        map.put("count", String.valueOf(instanceCount));
        map.put("sizeBytes", String.valueOf(shallowSize));
    }

    public void computeShallowSize(int instanceSize) {
        // The int size widens to long before multiplying, so 3,000,000,000 instances of 8 bytes
        // give 24,000,000,000.
        shallowSize = instanceCount * instanceSize;
    }

    public boolean isSpecial() {
        return getType() != null && getType().isSpecial();
    }

    public NodeKind getStatus(LongKeyedMap<MethodInfo> classInfo) {
        MethodInfo methodInfo = classInfo.get(getClassId());
        if (methodInfo != null)
            return methodInfo.getKind();
        return NodeKind.NONE;
    }

    /**
     * Takes the text before the last dot of the full name, then drops everything up to and
     * including the last "[L". For example, "[Ljava.lang.String;" gives "[Ljava.lang", then
     * "java.lang". A name without a dot is the default package if it has "[L" or no '[' at all,
     * and a primitive array otherwise. A class id with no entry also gives the primitive-arrays
     * package.
     */
    protected String computePackageName(LongKeyedMap<MethodInfo> classInfo) {
        MethodInfo methodInfo = classInfo.get(classId);
        if (methodInfo != null) {
            String className = methodInfo.getFullName();
            int pos = className.lastIndexOf('.');
            if (pos != -1) {
                className = className.substring(0, pos);
                pos = className.lastIndexOf("[L");
                if (pos != -1)
                    className = className.substring(pos + 2);
                return className;
            } else if (className.contains("[L") || className.indexOf('[') == -1)
                return DEFAULT_PACKAGE;
            else
                return PRIMITIVE_ARRAYS_PACKAGE;
        } else
            return PRIMITIVE_ARRAYS_PACKAGE;
    }

    public MetricSet toMetricSet() {
        return MetricSets.forClass(classId);
    }

    public Collection<ArrayKind> getTypes() {
        return Collections.singleton(getType());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    private boolean retainedSizeExact;

    /**
     * Whether the retained size was calculated exactly, not as a lower bound.
     */
    public boolean isRetainedSizeExact() {
        return retainedSizeExact;
    }

    public void setRetainedSizeExact(boolean retainedSizeExact) {
        this.retainedSizeExact = retainedSizeExact;
    }
}
