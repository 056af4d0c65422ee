/*
 * Checks how HeapAggregate values combine and travel: merging two sets, grouping by package
 * through HeapGroup.filter, and reading back two serialized forms. The aggregate helper sets the
 * kind, class id, instance count and shallow size of an entry, and text renders it as "type
 * classId count/size" so that each assertion compares plain strings.
 */
package com.zendeno.core.data

import com.zendeno.agent.io.StreamInput
import com.zendeno.agent.io.StreamOutput
import com.zendeno.core.io.IdMapper
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.util.primitive.maps.LongMapBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class HeapAggregateTest {
    private fun aggregate(type: ArrayKind, classId: Long, count: Long, size: Long) =
        HeapAggregate(type, classId).apply { instanceCount = count; shallowSize = size }

    private fun HeapAggregate.text() = "$type $classId $instanceCount/$shallowSize"

    @Test
    fun mergedSetsAddUpEqualClasses() {
        // primitive arrays form one class whatever their class id
        val merged = HeapAggregate.mergeSets(
            setOf(aggregate(ArrayKind.INSTANCE, 100, 2, 32), aggregate(ArrayKind.INT_ARRAY, 0, 1, 16)),
            setOf(aggregate(ArrayKind.INSTANCE, 100, 1, 16), aggregate(ArrayKind.INT_ARRAY, 5, 3, 48),
                aggregate(ArrayKind.INSTANCE, 101, 1, 8)))
        // Sorted so that the assertion doesn't depend on the order of the merged result. Class 100
        // adds up to 2+1=3 instances and 32+16=48 bytes. The int arrays add up to 1+3=4 and
        // 16+48=64 and keep class id 5. Class 101 is found in one set only and passes through
        // unchanged.
        assertEquals(listOf("INSTANCE 100 3/48", "INSTANCE 101 1/8", "INT_ARRAY 5 4/64"), merged.map { it.text() }.sorted())
    }

    @Test
    fun groupedByPackage() {
        val classInfo = LongMapBase<MethodInfo>().apply {
            put(100, MethodInfo(100, "p.A", 1, NodeKind.NONE))
            put(101, MethodInfo(101, "q.B", 2, NodeKind.NONE))
            put(102, MethodInfo(102, "[Lp.C", 1, NodeKind.NONE))
            put(103, MethodInfo(103, "Main", 0, NodeKind.NONE))
        }
        val nodes = listOf(aggregate(ArrayKind.INSTANCE, 100, 2, 32), aggregate(ArrayKind.INSTANCE, 101, 1, 16),
            aggregate(ArrayKind.OBJECT_ARRAY, 102, 3, 72), aggregate(ArrayKind.INT_ARRAY, 0, 4, 64),
            aggregate(ArrayKind.CLASS, 0, 5, 80), aggregate(ArrayKind.INSTANCE, 103, 1, 8))
        val groups = HeapGroup.filter(nodes, AggregationLevel.PACKAGE, classInfo, null)
        // Compared in order. Package p takes class 100 (2/32) and the array of p.C, class 102
        // (3/72), for 5/104. The CLASS entry counts under java.lang, and Main, which has no
        // package, goes to the default package group.
        assertEquals(listOf("p 5/104", "q 1/16", "[primitive arrays] 4/64", "java.lang 5/80", "[default package] 1/8"),
            groups.map { it.getClassName(classInfo) + " " + it.instanceCount + "/" + it.shallowSize })
        // The first group keeps the ids of both its members, including the array class 102.
        assertEquals(setOf(100L, 102L), groups.first().toMetricSet().classIds)
    }

    @Test
    fun streamRoundTrips() {
        val bytes = ByteArrayOutputStream()
        // An aggregate and then a null record go into one stream. The second read below starts at
        // the null record only if the first read took exactly the aggregate's bytes.
        StreamOutput(bytes).use { aggregate(ArrayKind.OBJECT_ARRAY, 102, 3, 72).writeExternal(it, 1); HeapItemClass.writeNull(it) }
        val input = StreamInput(ByteArrayInputStream(bytes.toByteArray()))
        assertEquals("OBJECT_ARRAY 102 3/72", HeapAggregate().apply { readExternal(input, 1) }.text())
        assertEquals(null, HeapItemClass().apply { readExternal(input, 1) }.type)

        // the header form writes the file's ids and reads them back as session ids
        val mapper = object : IdMapper {
            // The two functions undo each other, so class id 7 has to come back as 7 whichever of
            // them the writer applies.
            override fun mapId(fileId: Long) = fileId - 1000
            override fun unmapId(id: Long) = id + 1000
        }
        val header = ByteArrayOutputStream()
        aggregate(ArrayKind.INSTANCE, 7, 1, 8).write(DataOutputStream(header), mapper)
        // The header bytes are doubled. The constructor reads the first copy, skipHeader must
        // consume exactly the second, and available() returning 0 then proves it.
        val data = DataInputStream(ByteArrayInputStream(header.toByteArray() + header.toByteArray()))
        // Only the kind and class id survive this form; the count and size come back as 0.
        assertEquals("INSTANCE 7 0/0", HeapAggregate(data, mapper).text())
        HeapAggregate.skipHeader(data)
        assertEquals(0, data.available())
    }
}
