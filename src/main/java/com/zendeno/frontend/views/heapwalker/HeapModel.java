package com.zendeno.frontend.views.heapwalker;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.selection.sets.ObjectSet;
import com.zendeno.core.heap.selection.sets.RetainedObjectSet;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;
import com.zendeno.frontend.views.heap.base.ObjectIdFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The heap snapshot as the heap walker's views show it: the classes, object ids and tags, and the
 * aggregates of object sets.
 */
public class HeapModel {
    /**
     * The classes of the snapshot.
     */
    public static class ClassIndex {
        private final LongKeyedMap<MethodInfo> ids;

        ClassIndex(LongKeyedMap<MethodInfo> ids) {
            this.ids = ids;
        }

        /**
         * The classes by their ids.
         */
        public LongKeyedMap<MethodInfo> getIds() {
            return ids;
        }
    }

    private final HeapSnapshot snapshot;
    private final ClassIndex classIndex;
    private final ObjectIdFormatter idFormatter = new ObjectIdFormatter(this);

    public HeapModel(HeapSnapshot snapshot) {
        this.snapshot = snapshot;
        classIndex = new ClassIndex(snapshot.getClasses());
    }

    public HeapSnapshot getSnapshot() {
        return snapshot;
    }

    public ClassIndex getClassIndex() {
        return classIndex;
    }

    public ObjectIdFormatter getIdFormatter() {
        return idFormatter;
    }

    public String getIdText(HeapObject object) {
        // Id 255 shows as "0xff", in lower case with no leading zeros.
        return "0x" + Long.toHexString(object.getId());
    }

    /**
     * The kind of GC root that the object is, null for other objects.
     */
    public String getObjectTag(HeapObject object) {
        String kind = snapshot.getRootKind(object.getIndex());
        return kind == null ? null : "GC root: " + kind;
    }

    /**
     * The aggregates (classes, arrays) of the set's objects with their instance counts, shallow
     * sizes and the lower bounds of their retained sizes.
     */
    public List<HeapAggregate> getAggregates(ObjectSet set) {
        int[] objects = set.getObjects(snapshot);
        List<HeapAggregate> all = snapshot.getAggregates();
        // The array is indexed by aggregate number, with a slot for every aggregate of the
        // snapshot. A null slot is an aggregate with no object in the set.
        HeapAggregate[] result = new HeapAggregate[all.size()];
        for (int i : objects) {
            int a = snapshot.getAggregate(i);
            if (result[a] == null)
                result[a] = new HeapAggregate(all.get(a).getType(), all.get(a).getClassId());
            result[a].addInstance(snapshot.getShallowSize(i));
        }
        // The retained sizes are read with the same aggregate index as result.
        long[] retained = snapshot.getAggregateRetainedSizes(objects);
        List<HeapAggregate> list = new ArrayList<>();
        // The list keeps aggregate order and leaves out aggregates with no objects.
        for (int a = 0; a < result.length; a++) {
            if (result[a] != null) {
                result[a].setRetainedSize(retained[a]);
                result[a].cacheClassName(classIndex.getIds());
                list.add(result[a]);
            }
        }
        return list;
    }

    /**
     * Calculates the exact retained sizes of the aggregates in the set, one after the other.
     */
    public void calculateExactRetainedSizes(ObjectSet set, List<HeapAggregate> aggregates) {
        // Each aggregate gets its own retained set, so the work grows with the number of
        // aggregates.
        for (HeapAggregate aggregate : aggregates) {
            long size = 0;
            // The exact size is the sum of the shallow sizes of the objects this set retains.
            for (int i : new RetainedObjectSet(set, List.of(aggregate)).getObjects(snapshot))
                size += snapshot.getShallowSize(i);
            aggregate.setRetainedSize(size);
            aggregate.setRetainedSizeExact(true);
        }
    }
}
