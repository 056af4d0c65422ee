package com.zendeno.frontend.views.graph.builder

import com.zendeno.core.comm.params.CallParameters
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.util.collections.primitive.LongKeyedMap
import com.zendeno.frontend.view.calltree.common.removal.RemovalState
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes
import com.zendeno.integrations.data.MethodGraph

class GraphResult(val graph: MethodGraph)

/**
 * Makes the method graph of a call tree: a node for each method (or class) with the time of its
 * calls, counted once where it recurses, and of itself, and the calls between the nodes.
 */
object GraphBuilder {
    /**
     * @param withCounts whether the graph keeps the call counts; a tree of one thread status has
     *                   the times of that status but the counts of all calls
     * @param inverted whether the calls point from the callee to the caller
     * @param methods the methods by id; the ids without one are left out with their subtrees
     * @param instrumented the recording mode, and threadName the thread of the view, which do not
     *                     change the graph
     * @throws IllegalStateException if the tree holds no calls
     */
    @JvmStatic
    fun build(withCounts: Boolean, inverted: Boolean, methods: LongKeyedMap<MethodDesc>, instrumented: Boolean, threadName: String?,
              removal: RemovalState, parameters: CallParameters<*>, callTree: CallTree): GraphResult {
        // Removed nodes are dropped before anything is counted.
        val tree = RemovedNodes.apply(callTree, removal.nodes)
        // Only the root's direct children are checked. A tree whose children all lack a method
        // still gives an empty graph.
        check(tree.childCount > 0) { "No calls were recorded" }
        // The index is the order of insertion. LinkedHashMap keeps that order, so the index equals
        // the node's position in the list built below, which the calls refer to.
        val nodes = LinkedHashMap<Any, LongArray>() // index, total, self, count
        val calls = LinkedHashMap<Pair<Int, Int>, LongArray>() // value, count
        fun visit(parent: CallTree, caller: Int, onStack: Set<Int>) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChild(i)
                // A child with no method is skipped together with its whole subtree.
                val method = methods.get(child.id) ?: continue
                val key: Any = when (parameters.aggregationLevel) {
                    AggregationLevel.METHOD -> method
                    // At class level, a method without a class keeps a node of its own.
                    AggregationLevel.CLASS -> method.classDesc ?: method
                    else -> throw IllegalArgumentException("No method graph at the level " + parameters.aggregationLevel)
                }
                val node = nodes.getOrPut(key) { longArrayOf(nodes.size.toLong(), 0, 0, 0) }
                val index = node[0].toInt()
                // A node already on the current path adds no more total. For example, A(10)
                // calling A(6) gives A a total of 10, not 16.
                if (index !in onStack) node[1] += child.value
                // Self time is the value minus all children's values, including skipped children,
                // floored at 0. For example, 10 with children 4 and 3 gives 3.
                node[2] += maxOf(0, child.value - (0 until child.childCount).sumOf { child.getChild(it).value })
                node[3] += child.count.toLong()
                if (caller >= 0) {
                    // Calls are keyed by node indices and summed over every path where the same
                    // pair occurs.
                    val call = calls.getOrPut(if (inverted) index to caller else caller to index) { LongArray(2) }
                    call[0] += child.value
                    call[1] += child.count.toLong()
                }
                // A new set is made for each path, so one branch's nodes never count as being on
                // another branch's stack.
                visit(child, index, onStack + index)
            }
        }
        // A caller of -1 marks the top-level calls, which get no edge.
        visit(tree, -1, emptySet())
        return GraphResult(MethodGraph(
            nodes.map { (method, n) -> MethodGraph.Node(method, n[1], n[2], if (withCounts) n[3].toInt() else 0) },
            calls.map { (key, c) -> MethodGraph.Call(key.first, key.second, c[0], if (withCounts) c[1].toInt() else 0) }))
    }
}
