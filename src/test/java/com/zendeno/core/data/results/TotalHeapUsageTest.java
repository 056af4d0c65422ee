/*
 * Builds the stream form of a heap histogram by hand and checks the named aggregates that
 * TotalHeapUsage makes from it, and how they group by package. The stream holds an int row count,
 * then for each row the instance count, the shallow size and the class name.
 */
package com.zendeno.core.data.results;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.model.options.AggregationLevel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TotalHeapUsageTest {
    @Test
    void histogramRowsBecomeNamedAggregatesGroupedByPackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] names = {"java.lang.String", "[Ljava.lang.String;", "[[I", "[I", "java.lang.Class", "Main", "java.lang.String"};
        out.writeInt(names.length);
        for (String name : names) {
            out.writeLong(2);
            out.writeLong(10);
            out.writeUTF(name);
        }
        TotalHeapUsage usage = new TotalHeapUsage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // put replaces an earlier entry of the same name. So the count of 4 for java.lang.String
        // shows that both String rows became one aggregate, not two of 2 each.
        Map<String, Long> counts = new TreeMap<>();
        for (HeapAggregate aggregate : usage.getAggregates())
            counts.put(aggregate.getName(usage.getMethodInfos()), aggregate.getInstanceCount());
        // the String of another class loader adds to the first
        assertEquals(Map.of("java.lang.String", 4L, "java.lang.String[ ]", 2L, "int[ ][ ]", 2L, "int[ ]", 2L,
                "java.lang.Class", 2L, "Main", 2L), counts);

        Map<String, Long> sizes = new TreeMap<>();
        for (HeapAggregate group : HeapGroup.filter(usage.getAggregates(), AggregationLevel.PACKAGE, usage.getMethodInfos(), null))
            sizes.put(group.getName(null), group.getShallowSize());
        // java.lang holds String (2×10=20), String[] (10) and Class (10), 40 in all. The two int
        // array rows give 20, and Main gives 10.
        assertEquals(Map.of("java.lang", 40L, "[primitive arrays]", 20L, "[default package]", 10L), sizes);
    }
}
