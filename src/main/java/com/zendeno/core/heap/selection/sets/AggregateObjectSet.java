package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.heap.HeapSnapshot;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The objects of another set that belong to the given aggregates (classes or packages), or with
 * exclude, those that do not.
 */
public class AggregateObjectSet extends ObjectSet {
    private final List<HeapAggregate> aggregates;
    private final boolean exclude;

    public AggregateObjectSet(ObjectSet parent, List<HeapAggregate> aggregates, boolean exclude) {
        super(parent);
        this.aggregates = aggregates;
        this.exclude = exclude;
    }

    @Override
    protected int[] select(HeapSnapshot snapshot) {
        // The aggregate indexes are resolved once per selection, not once per object.
        Set<Integer> selected = indexesOf(aggregates, snapshot);
        // != exclude inverts the test: members stay when exclude is false, non-members when true.
        return Arrays.stream(getParent().getObjects(snapshot)).filter(i -> selected.contains(snapshot.getAggregate(i)) != exclude).toArray();
    }
}
