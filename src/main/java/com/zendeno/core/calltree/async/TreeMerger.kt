/*
 * Builds a copy of a call tree in which sibling nodes with the same id are combined regardless of
 * line number. The root is copied with its attributes. The visitor then keeps a stack of copy
 * nodes in step with the source recursion: each preVisit saves the current copy node, moves to the
 * child keyed by id without line number, and merges the source node into it. Each postVisit
 * restores the saved node.
 */
package com.zendeno.core.calltree.async

import com.zendeno.agent.util.stack.ObjectStack
import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.data.CallTree
import com.zendeno.core.util.TreeVisitorAdapter

/**
 * Build a merged copy of a call tree.
 */
class TreeMerger(methodMappingProvider: MethodMappingProvider, filterProvider: FilterProvider) :
    FilteredTreeBase<HotspotTransformer>(methodMappingProvider, filterProvider) {

    fun mergeTrees(sourceTree: CallTree): CallTree {
        val mergedTree = sourceTree.newNode(sourceTree.id, sourceTree.lineNumber)

        mergedTree.copyAttributesFrom(sourceTree)

        sourceTree.accept(object : TreeVisitorAdapter<CallTree, Any?>() {
            private val stack = ObjectStack<CallTree>()
            private var current: CallTree = mergedTree
            private var first = true

            override fun preVisit(o: Any?): Boolean {
                val tree = o as CallTree
                // The first preVisit is for the root, which is already copied. It still pushes so
                // that the root's postVisit pop stays balanced.
                if (first) {
                    stack.push(current)
                    first = false
                } else {
                    stack.push(current)
                    current = current.addOrGetChild(tree.idLineNumberPairWithoutLineNumber, CallTree.CHILD_CREATOR)
                    current.merge(tree)
                }
                return true
            }

            override fun postVisit(o: Any?) {
                current = stack.pop()
            }
        })

        return mergedTree
    }
}
