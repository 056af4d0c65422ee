package com.zendeno.core.data.results;

import com.zendeno.agent.io.StreamInput;
import com.zendeno.agent.io.StreamOutput;
import com.zendeno.agent.java.DumpCreator$HistoEntry;
import com.zendeno.core.comm.commands.CommandResult;
import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.data.NodeKind;
import com.zendeno.core.util.primitive.maps.LongMapBase;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers HEAP_HISTOGRAM: the agent's heap histogram (DumpCreator.heapHisto), a row per class with
 * its instance count and size, in the format that heapHisto writes. As heap aggregates, the classes
 * get ids that index getMethodInfos.
 */
public class TotalHeapUsage extends CommandResult {
    /**
     * JVM type letters; a letter's index selects both its name in PRIMITIVE_NAMES and its offset
     * from BOOLEAN_ARRAY among the ArrayKind ids.
     */
    private static final String PRIMITIVES = "ZCFDBSIJ";
    private static final String[] PRIMITIVE_NAMES = {"boolean", "char", "float", "double", "byte", "short", "int", "long"};

    private final List<DumpCreator$HistoEntry> entries = new ArrayList<>();
    private Set<HeapAggregate> aggregates;
    private LongMapBase<MethodInfo> methodInfos;

    public TotalHeapUsage() {
    }

    public TotalHeapUsage(DataInput histogram) throws IOException {
        read(histogram);
    }

    private void read(DataInput input) throws IOException {
        // A count, then that many entries; a count of 0 or less reads none.
        for (int i = input.readInt(); i > 0; i--)
            entries.add(new DumpCreator$HistoEntry(input, 0));
    }

    public void writeExternal(StreamOutput output, int version) throws IOException {
        output.writeInt(entries.size());
        for (DumpCreator$HistoEntry entry : entries) {
            output.writeLong(entry.getNumInstances());
            output.writeLong(entry.getBytes());
            output.writeUTF(entry.getClassName());
        }
    }

    public void readExternal(StreamInput input, int version) throws IOException {
        read(input);
    }

    /**
     * A heap aggregate per row, named from getMethodInfos.
     */
    public synchronized Set<HeapAggregate> getAggregates() {
        // Built on the first call and kept; methodInfos is filled in the same pass, so
        // getMethodInfos calls this first.
        if (aggregates == null) {
            Map<HeapAggregate, HeapAggregate> classes = new LinkedHashMap<>();
            methodInfos = new LongMapBase<>();
            Map<String, Long> ids = new HashMap<>();
            for (DumpCreator$HistoEntry entry : entries) {
                String name = entry.getClassName();
                HeapAggregate aggregate;
                if (name.length() == 2 && name.charAt(0) == '[' && PRIMITIVES.indexOf(name.charAt(1)) >= 0)
                    aggregate = new HeapAggregate(ArrayKind.fromId(ArrayKind.BOOLEAN_ARRAY.getId() + PRIMITIVES.indexOf(name.charAt(1))), 0);
                else if (name.equals("java.lang.Class"))
                    aggregate = new HeapAggregate(ArrayKind.CLASS, 0);
                else if (name.startsWith("["))
                    aggregate = new HeapAggregate(ArrayKind.OBJECT_ARRAY, classId(ids, javaName(name.substring(1))));
                else
                    aggregate = new HeapAggregate(ArrayKind.INSTANCE, classId(ids, name));
                aggregate.setInstanceCount(entry.getNumInstances());
                aggregate.setShallowSize(entry.getBytes());
                aggregate.applyMethodInfos(methodInfos);
                // a class of the same name from another class loader adds to the first
                HeapAggregate same = classes.putIfAbsent(aggregate, aggregate);
                // The first aggregate keeps its place in the insertion order; the later one is
                // only added to it.
                if (same != null)
                    same.add(aggregate);
            }
            aggregates = new LinkedHashSet<>(classes.keySet());
        }
        return aggregates;
    }

    /**
     * The classes of getAggregates by id.
     */
    public synchronized LongMapBase<MethodInfo> getMethodInfos() {
        getAggregates();
        return methodInfos;
    }

    private long classId(Map<String, Long> ids, String name) {
        return ids.computeIfAbsent(name, n -> {
            // Ids count from 1 in order of first appearance, leaving 0 for primitive arrays and
            // java.lang.Class; the third new name gets id 3.
            long id = ids.size() + 1;
            methodInfos.put(id, new MethodInfo(id, n, 0, NodeKind.NONE));
            return id;
        });
    }

    /**
     * The name of a class as Class.getName gives it, as the aggregates name it: "[I" becomes
     * "int[ ]".
     */
    public static String javaClassName(String name) {
        // Only a leading "[" makes a name an array; other names pass through unchanged.
        return name.startsWith("[") ? javaName(name.substring(1)) + "[ ]" : name;
    }

    /**
     * The name of a class as the JVM writes it in Java's words: "[Ljava.lang.String;" becomes
     * "java.lang.String[ ]", "[I" "int[ ]".
     */
    private static String javaName(String name) {
        if (name.startsWith("L") && name.endsWith(";"))
            return name.substring(1, name.length() - 1);
        if (name.length() == 1 && PRIMITIVES.indexOf(name.charAt(0)) >= 0)
            return PRIMITIVE_NAMES[PRIMITIVES.indexOf(name.charAt(0))];
        // Recurses once per "[", so "[[I" gives "int[ ][ ]"; a name that is none of these forms is
        // returned unchanged.
        return name.startsWith("[") ? javaName(name.substring(1)) + "[ ]" : name;
    }
}
