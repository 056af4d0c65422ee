package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.heap.HeapSnapshot;

import java.util.List;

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
        // Takes the aggregates' objects within the parent set, not this one, then asks the
        // snapshot what those objects retain.
        return snapshot.getRetainedObjects(new AggregateObjectSet(getParent(), aggregates, false).getObjects(snapshot));
    }
}
