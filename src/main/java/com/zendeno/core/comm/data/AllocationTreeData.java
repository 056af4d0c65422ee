package com.zendeno.core.comm.data;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.io.Streamable;
import com.zendeno.core.comm.files.CallTreeSection;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.data.results.RecordedHeapUsage;
import com.zendeno.core.data.results.TotalHeapUsage;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Answers ALLOCATIONS: the call trees of the recorded allocations, of the objects still alive and
 * of those garbage collected, with the names of their ids. The class of a recorded object is a leaf
 * below the method that allocated it, with the negated id of the class name; a node's value is the
 * size in bytes of the objects below it, its count their number. A live agent first takes the
 * recording rate that the command's argument, a Rate, gives.
 */
public class AllocationTreeData extends AllocationData implements RecordedHeapUsage {
    private final CallTreeSection live;
    private final CallTreeSection collected;
    private LivenessType liveness = LivenessType.ALL;
    /**
     * The empty filter matches every class, so by default the tree holds every recorded object of
     * both trees.
     */
    private String classes = "";
    private TotalHeapUsage[] usages;

    public AllocationTreeData(Map<Integer, String> names, CallTree live, CallTree collected) {
        this.live = new CallTreeSection(names, live);
        // The collected tree has no names of its own: class leaves of both trees are named through
        // live's map, so it has to hold the names of collected's class leaves too.
        this.collected = new CallTreeSection(Collections.emptyMap(), collected);
    }

    /**
     * Empty sections that readExternal fills.
     */
    public AllocationTreeData() {
        live = new CallTreeSection();
        collected = new CallTreeSection();
    }

    public Map<Integer, String> getNames() {
        return live.getNames();
    }

    /**
     * Empty when neither tree has a child below its root.
     */
    public boolean isEmpty() {
        return live.getRoot().getChildCount() == 0 && collected.getRoot().getChildCount() == 0;
    }

    /**
     * Chooses the objects of getAllocationTree().
     */
    public AllocationTreeData select(LivenessType liveness, String classes) {
        this.liveness = liveness;
        this.classes = classes;
        return this;
    }

    @Override
    public CallTree getAllocationTree() {
        return getAllocationTree(liveness, classes);
    }

    /**
     * The tree of the methods that allocated the recorded objects of the liveness whose classes
     * the filter names: a class, "pkg.*" for the classes of a package, "" for all.
     */
    public CallTree getAllocationTree(LivenessType liveness, String classes) {
        // A fresh root on each call, so trees for different selections do not add into each other.
        CallTree root = new CallTree(0, (short) 0);
        // GCED skips the live tree and LIVE the collected one; any other value takes both.
        if (liveness != LivenessType.GCED)
            select(live.getRoot(), root, classes);
        if (liveness != LivenessType.LIVE)
            select(collected.getRoot(), root, classes);
        prune(root);
        return root;
    }

    /**
     * Copies the method nodes below to, merging those with the same id and line; a matching class
     * leaf is not copied but adds its size and count to to and to every ancestor up to the root.
     */
    private void select(CallTree from, CallTree to, String classes) {
        for (int i = 0; i < from.getChildCount(); i++) {
            CallTree child = from.getChild(i);
            // Method nodes have ids of zero or more; class leaves have negative ids, named under
            // the negated id.
            if (child.getId() >= 0) {
                select(child, to.addOrGetChild(child.getIdLinePair(), CallTree.CHILD_CREATOR), classes);
            } else if (matches(TotalHeapUsage.javaClassName(getNames().get((int) -child.getId())), classes)) {
                for (CallTree node = to; node != null; node = node.getParent())
                    node.addValue(child.getValue(), child.getCount());
            }
        }
    }

    /**
     * Removes the nodes that no matching object reached, walking children from last to first so a
     * removal does not shift the ones still to visit.
     */
    private static void prune(CallTree node) {
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            if (node.getChild(i).getCount() == 0)
                node.removeChild(node.getChild(i));
            else
                prune(node.getChild(i));
        }
    }

    /**
     * Null or empty matches all. "java.util.*" gives the prefix "java.util.", which matches
     * java.util.List but not java.util.concurrent.Lock, whose name has another dot after the
     * prefix.
     */
    private static boolean matches(String name, String classes) {
        if (classes == null || classes.isEmpty())
            return true;
        if (!classes.endsWith(".*"))
            return name.equals(classes);
        String prefix = classes.substring(0, classes.length() - 1);
        return name.startsWith(prefix) && name.indexOf('.', prefix.length()) < 0;
    }

    /**
     * The number and size in bytes of the recorded objects of each class, live and collected,
     * whose call stack passes through the path, the ids of the methods from the thread's root.
     */
    public Map<String, long[]> getClasses(List<IdLineNumberPair> path) {
        // Sorted by class name; each value holds the count, then the size in bytes.
        Map<String, long[]> counts = new TreeMap<>();
        for (CallTreeSection section : List.of(live, collected)) {
            CallTree node = section.getRoot();
            // Follows the path by method id only, ignoring line numbers, taking the first child
            // with that id; when a step finds none, that tree adds nothing.
            for (int i = 0; i < path.size() && node != null; i++) {
                CallTree parent = node;
                node = null;
                for (int j = 0; j < parent.getChildCount() && node == null; j++) {
                    if (parent.getChild(j).getId() == path.get(i).getId())
                        node = parent.getChild(j);
                }
            }
            // Both trees count at offset 0, so live and collected objects add into the same two
            // values.
            if (node != null)
                count(node, counts, 0);
        }
        return counts;
    }

    @Override
    public Set<HeapAggregate> getLiveAggregates() {
        return aggregates(0);
    }

    @Override
    public Set<HeapAggregate> getCollectedAggregates() {
        return aggregates(1);
    }

    @Override
    public LongKeyedMap<MethodInfo> getMethodInfos() {
        // Taken from the live histogram; both share the same rows.
        return usages()[0].getMethodInfos();
    }

    private Set<HeapAggregate> aggregates(int index) {
        Set<HeapAggregate> aggregates = new LinkedHashSet<>(usages()[index].getAggregates());
        // A class with objects only in the other tree has a zero row here, which is dropped.
        aggregates.removeIf(aggregate -> aggregate.getInstanceCount() == 0);
        return aggregates;
    }

    /**
     * The recorded objects as the heap histograms of the live and of the collected ones; both
     * have a row for every class in the same order, which gives a class the same id in both.
     */
    private synchronized TotalHeapUsage[] usages() {
        // Built once on first use and then kept; synchronized so that concurrent callers build it
        // only once. It counts every recorded object, whatever select chose.
        if (usages == null) {
            // Per class: live count, live size, collected count, collected size; 2 live objects of
            // 48 bytes and 1 collected of 24 give {2, 48, 1, 24}.
            Map<String, long[]> counts = new TreeMap<>();
            count(live.getRoot(), counts, 0);
            count(collected.getRoot(), counts, 2);
            usages = new TotalHeapUsage[2];
            try {
                // Histogram i takes values 2i and 2i+1, live for 0 and collected for 1, both in
                // the TreeMap's sorted order.
                for (int i = 0; i < 2; i++) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    // Written as the row count, then for each class its count, size and name, and
                    // read back through TotalHeapUsage's stream constructor.
                    output.writeInt(counts.size());
                    for (Map.Entry<String, long[]> entry : counts.entrySet()) {
                        output.writeLong(entry.getValue()[2 * i]);
                        output.writeLong(entry.getValue()[2 * i + 1]);
                        output.writeUTF(entry.getKey());
                    }
                    usages[i] = new TotalHeapUsage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return usages;
    }

    /** Adds the number and size of the objects of each class leaf at the offset of its class. */
    private void count(CallTree node, Map<String, long[]> counts, int offset) {
        for (int i = 0; i < node.getChildCount(); i++) {
            CallTree child = node.getChild(i);
            if (child.getId() < 0) {
                // Leaves of the same class under different methods add into one row.
                long[] values = counts.computeIfAbsent(getNames().get((int) -child.getId()), name -> new long[4]);
                values[offset] += child.getCount();
                values[offset + 1] += child.getValue();
            } else {
                count(child, counts, offset);
            }
        }
    }

    /**
     * The live section goes before the collected one; readExternal reads them in that order.
     */
    public void writeExternal(StreamOutput output, int version) throws IOException {
        live.writeExternal(output, version);
        collected.writeExternal(output, version);
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        live.readExternal(input, version);
        collected.readExternal(input, version);
    }

    /**
     * The argument of ALLOCATIONS: a live agent records every rate-th allocation from then on.
     */
    public static class Rate implements Streamable {
        private int rate;

        public Rate(int rate) {
            this.rate = rate;
        }

        public Rate() {
        }

        public int getRate() {
            return rate;
        }

        public void writeExternal(StreamOutput output, int version) throws IOException {
            output.writeInt(rate);
        }

        public void readExternal(StreamInput input, int version) throws IOException {
            rate = input.readInt();
        }
    }
}
