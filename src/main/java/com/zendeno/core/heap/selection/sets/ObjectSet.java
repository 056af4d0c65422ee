package com.zendeno.core.heap.selection.sets;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.heap.HeapSnapshot;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * A set of objects of a heap snapshot that the heap walker shows; this class holds all objects.
 * The kinds of sets narrow another set or the whole heap.
 */
public class ObjectSet {
    private final ObjectSet parent;
    /**
     * Null until the first getObjects call, which fills it once and keeps it.
     */
    private int[] objects;

    public ObjectSet() {
        this(null);
    }

    protected ObjectSet(ObjectSet parent) {
        this.parent = parent;
    }

    /**
     * The set that this set was taken from, null for a set of the whole heap.
     */
    public ObjectSet getParent() {
        return parent;
    }

    /**
     * The indexes of the objects in the snapshot, sorted; computed once.
     */
    public final int[] getObjects(HeapSnapshot snapshot) {
        // Computed for the first snapshot passed; later calls return that same array whatever
        // snapshot they get.
        if (objects == null)
            objects = select(snapshot);
        return objects;
    }

    protected int[] select(HeapSnapshot snapshot) {
        // The whole heap: every index from 0 to count - 1, so a count of 3 gives [0, 1, 2].
        return IntStream.range(0, snapshot.getObjectCount()).toArray();
    }

    /**
     * The indexes of the snapshot's aggregates among the given ones; a package group stands for
     * its classes.
     */
    protected static Set<Integer> indexesOf(Collection<HeapAggregate> aggregates, HeapSnapshot snapshot) {
        Set<HeapAggregate> keys = new HashSet<>();
        // A group is replaced by its direct children only; a child that is itself a group is not
        // expanded.
        for (HeapAggregate aggregate : aggregates)
            keys.addAll(aggregate instanceof HeapGroup ? ((HeapGroup) aggregate).getChildren() : List.of(aggregate));
        Set<Integer> result = new HashSet<>();
        // Result holds positions in the snapshot's aggregate list; aggregates the snapshot lacks
        // are dropped, and empty input gives an empty set.
        for (int i = 0; i < snapshot.getAggregates().size(); i++)
            if (keys.contains(snapshot.getAggregates().get(i)))
                result.add(i);
        return result;
    }
}
