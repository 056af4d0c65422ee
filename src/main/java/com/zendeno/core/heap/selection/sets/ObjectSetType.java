package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.util.collections.longs.LongCollection;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The objects of the whole heap whose type is among the given ids.
 */
public class ObjectSetType extends ObjectSet {
    public enum Tag {
        /** class ids: the instances of the classes and the arrays of them */
        CLASS_ID
    }

    private final int limit;
    private final LongCollection ids;

    /**
     * @param limit the number of objects at most, 0 for all
     * @param tag   what the ids are; class ids are the only kind
     */
    public ObjectSetType(int limit, LongCollection ids, Tag tag) {
        this.limit = limit;
        this.ids = ids;
    }

    @Override
    protected int[] select(HeapSnapshot snapshot) {
        Set<Long> classIds = Arrays.stream(ids.toArray()).boxed().collect(Collectors.toSet());
        int[] result = Arrays.stream(super.select(snapshot)).filter(i -> !snapshot.getKind(i).isClassIndependent()
                && classIds.contains(snapshot.getAggregates().get(snapshot.getAggregate(i)).getClassId())).toArray();
        return limit > 0 && result.length > limit ? Arrays.copyOf(result, limit) : result;
    }
}
