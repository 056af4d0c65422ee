/*
 * Unit tests for the call tree transforms on small hand-built trees. A fixed method table maps ids
 * to descriptions, node builds nested trees with values, counts and line numbers, and dump prints
 * a result one node per line, indented by depth. Each test can therefore compare whole transformed
 * trees as text. The tests cover hotspot and payload hotspot trees, class and package aggregation,
 * suspended and async merging, and merging by line.
 */
package com.zendeno.core.calltree

import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.api.platform.descriptors.Descriptor
import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.calltree.async.AggregatingTreeBuilder
import com.zendeno.core.calltree.async.AsyncTree
import com.zendeno.core.calltree.async.AsyncTreeMerger
import com.zendeno.core.calltree.async.HotspotTransformer
import com.zendeno.core.calltree.async.SyntheticTreeView
import com.zendeno.core.calltree.async.TreeMerger
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.IdLineNumberPair
import com.zendeno.core.data.LineNumberKind
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.MethodInfo
import com.zendeno.core.data.NodeKind
import com.zendeno.core.data.settings.UnprofiledClassesHandling
import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.structures.ClassFilterType
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.structures.PayloadInfo
import com.zendeno.core.util.primitive.maps.LongMapBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The transforms on small trees: methods a, a2 (class p.A), b (p.B), c (q.C) and the synthetic
 * method s, whose line numbers are LineNumberKinds.
 */
class CallTreeTransformsTest {
    /**
     * a and a2 share this class, so class aggregation merges them; the third number is what the
     * package dump shows, 10 for p and 11 for q.
     */
    private val classA = MethodInfo(100, "p.A", 10, NodeKind.NONE)
    private val descs = LongMapBase<MethodDesc>().apply {
        put(1, MethodDesc(1, "a", "()V", classA))
        put(2, MethodDesc(2, "a2", "()V", classA))
        put(3, MethodDesc(3, "b", "()V", MethodInfo(101, "p.B", 10, NodeKind.NONE)))
        put(4, MethodDesc(4, "c", "()V", MethodInfo(102, "q.C", 11, NodeKind.NONE)))
        // s is the synthetic method; its nodes carry a LineNumberKind value as their line number.
        put(9, MethodDesc(9, "s", "()V", MethodInfo(103, "synthetic", 0, NodeKind.SYNTHETIC_NODE)))
    }
    /**
     * Every lookup returns the same table.
     */
    private val mapping = MethodMappingProvider { descs }
    /**
     * Filters no class.
     */
    private val noFilter = FilterProvider { false }
    private val suspendedLine = LineNumberKind.SUSPENDED_TIME.value.toInt()
    private val asyncLine = LineNumberKind.ASYNC_EXECUTION.value.toInt()

    /** Adds a child with value and count, line number 0 unless given. */
    private fun <T : CallTree> T.node(id: Long, value: Long, count: Int, line: Int = 0, body: T.() -> Unit = {}): T {
        // addOrGetChild merges a repeated id and line into one child, adding to its value and
        // count; returning the parent lets sibling calls chain in one body.
        @Suppress("UNCHECKED_CAST")
        val child = addOrGetChild(IdLineNumberPair(id, line.toShort()), CallTree.CHILD_CREATOR) as T
        child.addValue(value, count)
        child.body()
        return this
    }

    /**
     * Nodes that carry a description print it with value/count, and all others use describe;
     * children follow one indent level deeper.
     */
    private fun dump(tree: CallTree, depth: Int = 0): String =
        ((tree as? Described)?.let { "  ".repeat(depth) + it.description + " " + tree.value + "/" + tree.count }
            ?: tree.describe(descs, depth)) + "\n" +
            (0 until tree.childCount).joinToString("") { dump(tree.getChild(it), depth + 1) }

    @Test
    fun hotspotsWithSelfTimesAndBackTraces() {
        // Self times are b 60-20=40, c 20+15=35 and a 100-60-15=25, in that order. The children of
        // each hotspot are its callers back to the root, for example c from b (20) and from a
        // (15).
        val root = CallTree(0, 0).node(1, 100, 1) { node(3, 60, 2) { node(4, 20, 2) }; node(4, 15, 1) }
        val transformer = HotspotTransformer(mapping, noFilter, false)
        assertEquals("""
            0:0 0/0
              b:0 40/2
                a:0 40/2
              c:0 35/3
                b:0 20/2
                  a:0 20/2
                a:0 15/1
              a:0 25/1
                0:0 25/1

        """.trimIndent(), dump(transformer.mergeHotspots(root, UnprofiledClassesHandling.MERGE, false, false, null, 3)))
        // A limit of 1 keeps only the top hotspot, b.
        assertEquals("b:0 40/2", transformer.mergeHotspots(root, UnprofiledClassesHandling.MERGE, false, false, null, 1).let {
            assertEquals(1, it.childCount); it.getChild(0).describe(descs, 0) })

        // unprofiled c: its time stays with no hotspot
        val profiledOnly = transformer.mergeHotspots(root, UnprofiledClassesHandling.MERGE, false, false,
            { if (it.startsWith("q.")) ClassFilterType.UNPROFILED else ClassFilterType.PROFILED })
        // Only a and b remain as hotspots.
        assertEquals(listOf(1L, 3L), (0 until profiledOnly.childCount).map { profiledOnly.getChild(it).id }.sorted())

        // with recursion tracking the values are totals, and the inner a is not counted twice
        val recursive = CallTree(0, 0).node(1, 100, 1) { node(1, 60, 1) { node(3, 20, 1) } }
        val totals = transformer.mergeHotspots(recursive, UnprofiledClassesHandling.MERGE, true, false, null, 2)
        // a is 100/2 rather than 160, and b is 20/1.
        assertEquals(listOf("a:0 100/2", "b:0 20/1"), (0..1).map { totals.getChild(it).describe(descs, 0) })
    }

    @Test
    fun payloadHotspotsByDescription() {
        fun payload(type: Int, text: String, count: Int, time: Long) =
            PayloadInfo(type, Descriptor { text }).apply { setCount(count); data[StatisticsData.ALL.flags] = time }
        val root = AsyncTree(0, 0).node(1, 100, 1) {
            node(3, 60, 2) {
                addPayload(payload(7, "SELECT x", 2, 50))
                addPayload(payload(7, "UPDATE y", 1, 5).apply { addSecondaryPayload(payload(7, "row", 2, 1)) })
            }
            node(4, 40, 1) {
                addPayload(payload(7, "SELECT x", 1, 30).apply { setDeferred() })
                addPayload(payload(8, "GET /", 1, 40))
                addPayload(payload(7, "UPDATE y", 1, 5).apply { addSecondaryPayload(payload(7, "row", 3, 4)) })
            }
        }
        val metaData = object : ProbeMetaData() {
            override fun getPayloadType() = 7
            override fun isDeferredOperations() = true
            override fun isAsync() = false
        }
        val tree = HotspotTransformer(mapping, noFilter, false).buildHotspotTree(root, StatisticsData.ALL, metaData)
        assertEquals("""
            0:0 0/0 (0, 0, 0)
              SELECT x 80/3
                s:3 50/2
                  b:0 50/2
                    a:0 50/2
                s:4 30/1
                  c:0 30/1
                    a:0 30/1
              UPDATE y 10/2
                s:3 10/2
                  b:0 5/1
                    a:0 5/1
                  c:0 5/1
                    a:0 5/1

        """.trimIndent(), dump(tree))
        // The secondary rows of both UPDATE y payloads merge: count 2+3=5 and time 1+4=5.
        val rows = (tree.getChild(1) as PayloadCallTree).payloads
        assertEquals(listOf("row 5 5"), rows.map { it.description + " " + it.count + " " + it.getTime(4) })
    }

    @Test
    fun aggregationToClassesAndPackages() {
        // At class level, a and a2 merge into class 100 with 100/3 (counts 1+2), while b and c
        // stay as 101 and 102. At package level, a, a2 and b share package 10 with 100/6, and c is
        // in 11.
        val root = AsyncTree(0, 0).node(1, 100, 1) { node(2, 60, 2) { node(3, 30, 3) }; node(4, 20, 1) }
        fun aggregate(level: AggregationLevel, keepTiming: Boolean) =
            dump(AggregatingTreeBuilder(mapping, noFilter, -100, level).aggregate(root, false, keepTiming))
        assertEquals("""
            0:0 0/0 (0, 0, 0)
              100:0 100/3 (0, 0, 0)
                101:0 30/3 (0, 0, 0)
                102:0 20/1 (0, 0, 0)

        """.trimIndent(), aggregate(AggregationLevel.CLASS, false))
        assertEquals("""
            0:0 0/0 (0, 0, 0)
              10:0 100/6 (0, 0, 0)
                11:0 20/1 (0, 0, 0)

        """.trimIndent(), aggregate(AggregationLevel.PACKAGE, false))
        // With keepTiming, the package node keeps count 1 instead of 6.
        assertEquals("  10:0 100/1 (0, 0, 0)", aggregate(AggregationLevel.PACKAGE, true).lines()[1])
    }

    @Test
    fun suspendedAndAsyncMerges() {
        // the empty async execution node is dropped, and b stays a child of a
        val root = AsyncTree(0, 0).node(1, 100, 1) { node(9, 40, 2, suspendedLine); node(9, 0, 0, asyncLine); node(3, 30, 1) }
        // Not cumulated, a absorbs the suspended s node: 100+40 and 1+2 give 140/3.
        fun view(cumulated: Boolean) =
            dump(SyntheticTreeView(root, root, 0, cumulated, false, descs.get(9), true, true).buildTree(cumulated, false))
        assertEquals("""
            0:0 0/0 (0, 0, 0)
              a:0 140/3 (0, 0, 0)
                b:0 30/1 (0, 0, 0)

        """.trimIndent(), view(false))
        // Cumulated, the root carries the suspended node's 40/2.
        assertEquals("0:0 40/2 (0, 0, 0)", view(true).lines()[0])

        // the non-asyncLine share of the asyncLine execution is taken off its callers
        val asyncRoot = AsyncTree(0, 0).node(1, 100, 4) {
            node(9, 50, 3, asyncLine) { addAsyncValue(20); addAsyncCount(1); node(4, 50, 3) }
        }
        // The async share of 20/1 leaves 50-20=30 and 3-1=2. These are taken off a, which goes
        // from 100/4 to 70/2, and off the root, which ends at -30/-2.
        assertEquals("""
            0:0 -30/-2 (0, 0, 0)
              a:0 70/2 (0, 0, 0)
                s:2 50/3 (0, 0, 0)
                  c:0 50/3 (0, 0, 0)

        """.trimIndent(), dump(AsyncTreeMerger.mergeAsync(asyncRoot, 9, true)))
    }

    @Test
    fun lineMerge() {
        val root = CallTree(0, 0).node(1, 100, 1) {
            node(3, 30, 1, 10); node(3, 20, 2, 12) { node(4, 5, 1, 3) }
            node(9, 7, 1, suspendedLine); node(9, 3, 1, asyncLine)
        }
        assertEquals("""
            0:0 0/0
              a:0 100/1
                b:0 50/3
                  c:0 5/1
                s:1 7/1
                s:2 3/1

        """.trimIndent(), dump(TreeMerger(mapping, noFilter).mergeTrees(root)))
    }
}
