/*
 * Turns a call tree into inverted hotspot trees, where each top-level node is a hotspot and the
 * path below it lists its callers. buildHotspotTree groups payloads of one type by description
 * under DescriptionTree children. mergeHotspots computes each method's own value and count and
 * files them under one node per method id. Both entry points pass results to addValueAlongPath,
 * which walks from a source node up through its parents and copies that chain downward beneath the
 * target. sumValues and sumCounts supply the children's share that mergeHotspots subtracts,
 * handling async synthetic nodes differently depending on asyncMode.
 */
package com.zendeno.core.calltree.async

import com.zendeno.api.agent.probe.ProbeMetaData
import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.data.settings.UnprofiledClassesHandling
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.TreeMetrics
import com.zendeno.core.calltree.setLongIntKeyed
import com.zendeno.core.data.CallTree
import com.zendeno.core.structures.ClassFilter
import com.zendeno.core.structures.ClassFilterType
import com.zendeno.core.data.IdLineNumberPair
import com.zendeno.core.data.LineNumberKind
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.NodeKind
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.util.TreeVisitorAdapter
import com.zendeno.agent.util.stack.ObjectStack
import com.zendeno.core.util.primitive.maps.LongIntHashMap
import com.zendeno.core.util.primitive.maps.LongMapBase
import java.util.IdentityHashMap

class HotspotTransformer(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    private val asyncMode: Boolean
) : FilteredTreeBase<HotspotTransformer>(methodMappingProvider, filterProvider) {

    /**
     * Only payloads whose type equals metaData.payloadType and whose description is non-null are
     * used. A DescriptionTree is created and attached to the result the first time its description
     * is seen, so descriptions appear in first-seen post-order.
     */
    fun buildHotspotTree(
        sourceTree: PayloadCallTree,
        threadStatusSelection: StatisticsData,
        metaData: ProbeMetaData
    ): PayloadCallTree {
        // The cast requires newNode on this source tree to return a PayloadCallTree; otherwise a
        // ClassCastException is thrown.
        val targetTree = sourceTree.newNode(0, 0) as PayloadCallTree
        val threadStatus = threadStatusSelection.flags
        val descriptionToTree = HashMap<String, DescriptionTree>()

        sourceTree.accept(object : TreeVisitorAdapter<CallTree, Any?>() {
            // Runs after a node's children, so each node's payloads are processed exactly once and
            // the path above it is still intact.
            override fun postVisit(o: Any?) {
                val callTree = o as CallTree
                val payloads = callTree.payloads
                if (payloads != null) {
                    for (payload in payloads) {
                        if (payload.type == metaData.payloadType && payload.description != null) {
                            val descriptionTree =
                                descriptionToTree.computeIfAbsent(payload.description) { description ->
                                    val descriptionTreeLocal = DescriptionTree(description)
                                    targetTree.addChild(descriptionTreeLocal)
                                    descriptionTreeLocal
                                }
                            // The time is restricted to the thread states selected in
                            // threadStatusSelection.
                            val time = payload.getTime(threadStatus)
                            val count: Int = payload.getCount()

                            // The async check comes before the plain deferred check, so a deferred
                            // payload under async metadata goes to ASYNC_OPERATIONS. Without
                            // deferred operations, the call path hangs directly under the
                            // description tree, which addValueAlongPath then credits. In the other
                            // branches, addOperationNode credits the description tree and the path
                            // credits the operation node, so the description tree gets the value
                            // exactly once either way.
                            var hotspot: PayloadCallTree =
                                if (!metaData.isDeferredOperations) {
                                    descriptionTree
                                } else if (payload.isDeferred && metaData.isAsync) {
                                    // treat payload emitted in an async thread specially
                                    addOperationNode(
                                        descriptionTree,
                                        LineNumberKind.ASYNC_OPERATIONS,
                                        time,
                                        count
                                    )
                                } else if (payload.isDeferred) {
                                    // deferred operation
                                    addOperationNode(
                                        descriptionTree,
                                        LineNumberKind.DEFERRED_OPERATIONS,
                                        time,
                                        count
                                    )
                                } else {
                                    // direct operation
                                    addOperationNode(
                                        descriptionTree,
                                        LineNumberKind.DIRECT_OPERATIONS,
                                        time,
                                        count
                                    )
                                }
                            // add the call path leading to this payload
                            addValueAlongPath(callTree, hotspot, sourceTree, time, count)
                            // Secondary payloads go to the description tree whichever operation
                            // node was chosen above.
                            val secondaryPayloads = payload.secondaryPayloads
                            if (secondaryPayloads != null) {
                                for (secondaryPayload in secondaryPayloads) {
                                    descriptionTree.mergeSecondaryPayload(secondaryPayload)
                                }
                            }
                        }
                    }
                }
            }

            // The description tree is credited here because addValueAlongPath only adds to the
            // returned node and below. The child is keyed by the synthetic method id and the
            // kind's line number, so repeated payloads of one kind accumulate in a single node.
            private fun addOperationNode(
                descriptionTree: DescriptionTree, lineNumberKind: LineNumberKind, value: Long,
                count: Int
            ): PayloadCallTree {
                descriptionTree.addValue(value, count)
                return descriptionTree.addOrGetPayloadChild(
                    IdLineNumberPair(syntheticMethodDesc.id, lineNumberKind.value),
                    CallTree.CHILD_CREATOR
                )
            }
        })

        return targetTree
    }

    /**
     * Compute a hotspot tree with back traces from a call tree.
     */
    fun mergeHotspots(
        sourceTree: CallTree,
        unprofiledClassesHandling: UnprofiledClassesHandling,
        trackRecursion: Boolean,
        includeCounts: Boolean,
        classFilter: ClassFilter?,
        limit: Int = 0
    ): CallTree {
        // When SEPARATE, filtered nodes keep their own hotspots. Otherwise, filtered inner nodes
        // are skipped below, and sumValues and sumCounts look through filtered children, so that
        // time stays with the caller.
        val separate = unprofiledClassesHandling == UnprofiledClassesHandling.SEPARATE
        val targetTree = sourceTree.newNode(0, 0)
        // Keyed by method id, so every occurrence of a method shares one hotspot node whose
        // children are the different caller paths.
        val hotspots =
            LongMapBase<CallTree>()

        sourceTree.accept(object : TreeVisitorAdapter<CallTree, Any?>() {
            // Zero entry used when recursion is not tracked, which makes the stackItem
            // subtractions below no-ops.
            val initial = StackEntry(sourceTree)
            val filteredCache =
                IdentityHashMap<MethodDesc, Boolean>()
            val stack =
                ObjectStack<StackEntry>()
            // How many frames with each id are currently open on the path from the root; a value
            // above 1 in postVisit means an outer frame of the same method encloses this node.
            val counts =
                LongIntHashMap()

            override fun preVisit(o: Any?): Boolean {
                val callTree = o as CallTree
                // The root is never pushed, which matches the early return for the root in
                // postVisit and keeps push and pop balanced.
                if (callTree != sourceTree && trackRecursion) {
                    val stackItem = StackEntry(callTree)
                    stack.push(stackItem)
                    counts.setLongIntKeyed(callTree.id, counts[callTree.id] + 1)
                }
                return true
            }

            override fun postVisit(o: Any?) {
                val callTree = o as CallTree
                if (callTree == sourceTree) {
                    return
                }
                val stackItem: StackEntry
                var recursive = false
                // The pop and decrement happen before any early return below, so the stack and
                // counts stay in step with preVisit even for skipped nodes.
                stackItem = if (trackRecursion) {
                    val currentCount = counts[callTree.id]
                    counts.setLongIntKeyed(callTree.id, currentCount - 1)
                    recursive = currentCount > 1
                    stack.pop()
                } else {
                    initial
                }
                val methodDesc = callTree.methodDesc

                // exclude inner nodes whose classes were excluded by the user
                if (!separate) {
                    val parent = callTree.parent
                    // Filtered nodes, or nodes without a descriptor, are dropped only at depth two
                    // or more; direct children of the root are kept.
                    if (parent?.parent != null
                        && (methodDesc == null || methodDesc.filtered == true)
                    ) {
                        return
                    }
                }

                // Synthetic nodes, non-source kinds and classes that classFilter does not classify
                // as PROFILED produce no hotspot.
                if (methodDesc != null && methodDesc.id != syntheticMethodDesc.id) {
                    val kind = methodDesc.getClassDesc()?.getKind()
                    if (!NodeKind.isNonSourceKind(kind) && isProfiled(methodDesc)) {
                        // Without recursion tracking, the self value is the node's value minus its
                        // children's values, so a node of 100 with children of 30 and 20 yields
                        // 50. With tracking, the node keeps its total minus what nested frames of
                        // the same method already credited. For A(100) calling B calling A(40),
                        // the inner A adds 40 and passes 40 to the outer A's entry, which then
                        // adds 60, giving 100 in total.
                        var value: Long = callTree.value - stackItem.value
                        if (!trackRecursion) {
                            value -= sumValues(callTree, separate)
                        }
                        var count: Int = callTree.count - stackItem.count
                        // Counts are reduced by the children's counts only when includeCounts is
                        // set.
                        if (!trackRecursion && includeCounts) {
                            count -= sumCounts(callTree, separate)
                        }
                        // A node whose self value and count are both zero or less creates no
                        // hotspot and adds nothing.
                        if (value > 0 || count > 0) {
                            var hotspot = hotspots[callTree.id]
                            if (hotspot == null) {
                                hotspot = targetTree.newNode(callTree.id, 0)
                                hotspots.put(callTree.id, hotspot)
                            }
                            // The path starts at the parent, so the hotspot node stands for the
                            // method itself and its children are callers up to, but not including,
                            // sourceTree.
                            addValueAlongPath(callTree.parent, hotspot, sourceTree, value, count)
                            if (trackRecursion && recursive) {
                                // Every still-open outer frame of the same method records this
                                // share so that its own value excludes it.
                                for (stackItemCopy in stack) {
                                    if (stackItemCopy.callTree.id == callTree.id) {
                                        stackItemCopy.value += value
                                        if (includeCounts) {
                                            stackItemCopy.count += count
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // With no filter, every method counts as profiled. Results are cached per descriptor
            // object, by identity, so classify runs once for each descriptor.
            private fun isProfiled(methodDesc: MethodDesc): Boolean {
                if (classFilter != null) {
                    val profiled = filteredCache.computeIfAbsent(methodDesc) { k: MethodDesc? ->
                        val className = methodDesc.filterClassName
                        val classFilterType: ClassFilterType = classFilter.classify(className)
                        classFilterType == ClassFilterType.PROFILED
                    }
                    if (!profiled) {
                        return false
                    }
                }
                return true
            }
        })

        // A nonzero limit keeps the largest hotspots by value. With limit 3, indices 0, 1 and 2
        // are added and the loop stops after index 2. A limit of 0 adds every hotspot in map
        // order.
        if (limit != 0) {
            val sortedHotspots: MutableList<CallTree> =
                ArrayList(hotspots.values())
            if (sortedHotspots.size > 1) {
                sortedHotspots.sortWith(ValueDescendingComparator())
            }
            for (hotspotInfo in sortedHotspots.withIndex()) {
                targetTree.addChild(hotspotInfo.value)
                if (hotspotInfo.index + 1 >= limit) {
                    break
                }
            }
        } else {
            for (hotspot in hotspots.values()) {
                targetTree.addChild(hotspot)
            }
        }
        return targetTree
    }

    /**
     * Adds the value to target, then for each ancestor of start descends one level in target by
     * that ancestor's id and line pair and adds the value there. The walk stops at null, at
     * stopAt, or at a node with id 0.
     */
    private fun addValueAlongPath(
        start: CallTree?,
        target: CallTree,
        stopAt: CallTree?,
        value: Long,
        count: Int
    ) {
        var copyNode = start
        var copyTree: CallTree = target
        copyTree.addValue(value, count)
        while (copyNode != null && copyNode != stopAt && copyNode.id != 0L) {
            copyTree = copyTree.addOrGetChild(
                copyNode.idLinePair, CallTree.CHILD_CREATOR
            )
            copyTree.addValue(value, count)
            copyNode = copyNode.parent
        }
        // This holds when the walk made no step, for example when start is already sourceTree for
        // a direct child of the root. The value is then also recorded under a (0, 0) child, so the
        // hotspot still has a caller entry.
        if (copyNode == start) {
            // nothing was copied from the path, so add the value to a child without id
            val noId = copyTree.addOrGetChild(IdLineNumberPair(0, 0), CallTree.CHILD_CREATOR)
            noId.addValue(value, count)
        }
    }

    /**
     * Sums the children's counts that mergeHotspots subtracts. An async synthetic child gives its
     * TreeMetrics count when asyncMode is off, or 0 if it is not TreeMetrics; when asyncMode is
     * on, the sum looks through to its children. Filtered children are also looked through when
     * not separate.
     */
    private fun sumCounts(callTree: CallTree, separate: Boolean): Int {
        var sum = 0
        val iterator: Iterator<CallTree> = callTree.childIterator()
        while (iterator.hasNext()) {
            val child: CallTree = iterator.next()
            sum += if (!asyncMode && isAsyncNode(child)) {
                (child as? TreeMetrics)?.count ?: 0
            } else if (asyncMode && isAsyncNode(child)) {
                sumCounts(child, separate)
            } else if (!separate && child.filtered) {
                sumCounts(child, separate)
            } else {
                child.count
            }
        }
        return sum
    }

    /**
     * Mirrors sumCounts with values, using the async node's totalValue when asyncMode is off.
     */
    private fun sumValues(callTree: CallTree, separate: Boolean): Long {
        var sum: Long = 0
        val iterator: Iterator<CallTree> = callTree.childIterator()
        while (iterator.hasNext()) {
            val child: CallTree = iterator.next()
            sum += if (!asyncMode && isAsyncNode(child)) {
                (child as? TreeMetrics)?.totalValue ?: 0L
            } else if (asyncMode && isAsyncNode(child)) {
                sumValues(child, separate)
            } else if (!separate && child.filtered) {
                sumValues(child, separate)
            } else {
                child.value
            }
        }
        return sum
    }

    /**
     * An async node has the synthetic method id and a line number whose kind is ASYNC_EXECUTION.
     */
    private fun isAsyncNode(callTree: CallTree): Boolean {
        return callTree.id == syntheticMethodDesc.id
                && LineNumberKind.fromLineNumber(callTree.lineNumber) == LineNumberKind.ASYNC_EXECUTION
    }

    /**
     * value and count accumulate the self amounts already credited by nested frames of the same
     * method. Because they are declared in the body, they are not part of the data class equality.
     */
    private data class StackEntry(val callTree: CallTree) {
        var value: Long = 0
        var count: Int = 0
    }
}
