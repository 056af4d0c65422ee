package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.heap.HeapSnapshot;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The objects that the objects of the given aggregates in another set retain, with these objects:
 * what the garbage collector would free if they were gone.
 */
public class RetainedObjectSet extends ObjectSet {
    private final List<HeapAggregate> aggregates;

    public RetainedObjectSet(ObjectSet parent, List<HeapAggregate> aggregates) {
        super(parent);
        this.aggregates = aggregates;
    }

    @Override
    protected int[] select(HeapSnapshot snapshot) {
        Set<Integer> selected = indexesOf(aggregates, snapshot);
        return snapshot.getRetainedObjects(Arrays.stream(getParent().getObjects(snapshot)).filter(i -> selected.contains(snapshot.getAggregate(i))).toArray());
    }
}
