/*
 * A call-tree node that carries async and suspended figures next to the count and value inherited
 * from PayloadCallTree. The builders and mergers in this package add to these fields node by node,
 * merge folds in another AsyncTree's figures, and newNode makes children created through the tree
 * AsyncTrees too, which the casts to AsyncTree elsewhere rely on.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.TreeMetrics
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.collections.primitive.LongKeyedMap

class AsyncTree(methodId: Long, lineNumber: Short) : PayloadCallTree(methodId, lineNumber), TreeMetrics {

    private var asyncValue: Long = 0
    private var asyncCount: Int = 0
    private var suspendedCount: Int = 0
    var suspended: Boolean = false
    var executed: Boolean = false
    private var cumulated: Boolean = false

    override fun getAsyncValue(): Long {
        return asyncValue
    }

    override fun getAsyncCount(): Int {
        return asyncCount
    }

    override fun getSuspendedCount(): Int {
        return suspendedCount
    }

    override fun isExecuted(): Boolean {
        return executed
    }

    override fun isCumulated(): Boolean {
        return cumulated
    }

    /**
     * Marks the node cumulated and caps asyncCount at count and asyncValue at value minus l, never
     * below 0: value 100, l 30 and asyncValue 90 give 70; value 20 and l 30 give 0.
     */
    fun clampTimes(l: Long) {
        cumulated = true
        if (asyncCount > getCount()) {
            asyncCount = getCount()
        }
        if (asyncValue > value - l) {
            asyncValue = value - l
            if (asyncValue < 0) asyncValue = 0
        }
    }

    fun addAsyncValue(l: Long) {
        asyncValue = asyncValue + l
    }

    fun addAsyncCount(i: Int) {
        asyncCount = asyncCount + i
    }

    fun addSuspendedCount(i: Int) {
        suspendedCount = suspendedCount + i
    }

    /**
     * Clears only the async figures; the suspended count and the flags are kept.
     */
    fun reset() {
        asyncValue = 0
        asyncCount = 0
    }

    override fun newNode(methodId: Long, lineNumber: Short): CallTree {
        return AsyncTree(methodId, lineNumber)
    }

    val parentTree: AsyncTree?
        get() = super.getParent() as AsyncTree?

    override fun getParent(): PayloadCallTree? {
        return parentTree
    }

    fun visit(visitor: TreeVisitor<AsyncTree>) {
        super.accept(visitor)
    }

    override fun childIterator(): Iterator<AsyncTree> {
        return super.childIterator() as Iterator<AsyncTree>
    }

    /**
     * Adds the other node's async and suspended figures and ORs its flags in; a tree that is not
     * an AsyncTree contributes only what the base merge takes.
     */
    override fun merge(tree: CallTree) {
        super.merge(tree)
        if (tree is AsyncTree) {
            addAsyncValue(tree.asyncValue)
            addAsyncCount(tree.asyncCount)
            addSuspendedCount(tree.suspendedCount)
            if (tree.executed) executed = true
            if (tree.cumulated) cumulated = true
        }
    }

    override fun describe(methodDescs: LongKeyedMap<MethodDesc>, i: Int): String {
        return super.describe(methodDescs, i) + " (" + asyncValue + ", " + asyncCount + ", " + suspendedCount + ")"
    }
}
