/*
 * Derives new AsyncTrees from a source tree through pre/post visits that copy nodes under a moving
 * cursor. mergeSuspended drops the given method's marker nodes of SUSPENDED_TIME line kind, adds
 * their count and value to the copied caller (and optionally to all its ancestors), and prunes
 * empty ASYNC_EXECUTION markers. mergeAsync keeps every node but clears the copies' async figures
 * and subtracts each ASYNC_EXECUTION marker's non-async part from all its ancestors. Both return a
 * fresh root with id 0 whose children are copies of the source root's children.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.data.CallTree
import com.zendeno.core.data.LineNumberKind
import com.zendeno.core.util.TreeVisitorAdapter

object AsyncTreeMerger {

    private const val SUSPENDED_CLASS_ID: Short = 30000
    private const val ASYNC_CLASS_ID: Short = 30100

    fun mergeAsync(sourceRoot: AsyncTree, methodId: Long, addCount: Boolean): AsyncTree {
        return buildAsyncExecutions(sourceRoot, methodId, addCount)
    }

    fun mergeSuspended(sourceRoot: AsyncTree, propagate: Boolean, methodId: Long, asyncCount: Boolean): AsyncTree {
        return buildSuspendedTime(sourceRoot, propagate, methodId, asyncCount)
    }

    private fun buildSuspendedTime(sourceRoot: AsyncTree, propagate: Boolean, methodId: Long, asyncCount: Boolean): AsyncTree {
        val root = AsyncTree(0, 0)
        sourceRoot.accept(object : TreeVisitorAdapter<CallTree, Any?>() {
            var currentTree: CallTree = root

            fun visitPre(tree: CallTree): Boolean {
                // suspended-time nodes are not copied, their times go to the current node in visitPost
                if (tree.getId() == methodId && LineNumberKind.fromLineNumber(tree.getLineNumber()) == LineNumberKind.SUSPENDED_TIME) {
                    // The cursor stays put, so the marker's children are copied under its caller,
                    // and visitPost must not step up for it either.
                    return true
                }
                if (tree != sourceRoot) {
                    currentTree = currentTree.addOrMergeChild(tree, false, CallTree.CHILD_CREATOR)
                }
                return true
            }

            fun visitPost(tree: CallTree) {
                if (tree.getId() == methodId) {
                    if (LineNumberKind.fromLineNumber(tree.getLineNumber()) == LineNumberKind.SUSPENDED_TIME) {
                        // The cursor is the copy of the marker's caller here, because the marker
                        // itself was never entered.
                        addTimes(currentTree, tree)
                        if (propagate) {
                            var parent: CallTree? = currentTree.getParent()
                            // With propagate, the same count and value go to every ancestor up to
                            // the output root, so each ancestor's totals include them.
                            while (parent != null) {
                                addTimes(parent, tree)
                                parent = parent.getParent()
                            }
                        }
                        return
                    } else if (LineNumberKind.fromLineNumber(tree.getLineNumber()) == LineNumberKind.ASYNC_EXECUTION) {
                        // An async marker whose copy ends with zero value and no children is
                        // removed, and the cursor steps back to its caller instead.
                        if (currentTree.getValue() == 0L && currentTree.childCount == 0) {
                            val parent = currentTree.getParent()
                            if (parent != null) {
                                parent.removeChild(currentTree)
                                currentTree = parent
                                return
                            }
                        }
                    }
                }
                val parent = currentTree.getParent()
                if (parent != null) {
                    currentTree = parent
                }
            }

            private fun addTimes(target: CallTree, source: CallTree) {
                // Counts are added only when asyncCount is set; values always are.
                if (asyncCount) {
                    target.addCount(source.getCount())
                }
                target.addValue(source.getValue())
            }

            override fun preVisit(node: Any?): Boolean {
                return this.visitPre(node as CallTree)
            }

            override fun postVisit(node: Any?) {
                this.visitPost(node as CallTree)
            }
        })
        return root
    }

    private fun buildAsyncExecutions(sourceRoot: AsyncTree, methodId: Long, addCount: Boolean): AsyncTree {
        val root = AsyncTree(0, 0)
        sourceRoot.visit(object : TreeVisitorAdapter<AsyncTree, Any?>() {
            var currentTree: AsyncTree = root

            fun visitPre(tree: AsyncTree): Boolean {
                if (tree != sourceRoot) {
                    currentTree = currentTree.addOrMergeChild(tree, false, CallTree.CHILD_CREATOR) as AsyncTree
                    // The copy's async value and count are cleared right after the cursor enters
                    // it.
                    currentTree.reset()
                }
                if (tree.getId() == methodId && LineNumberKind.fromLineNumber(tree.getLineNumber()) == LineNumberKind.ASYNC_EXECUTION) {
                    // Only the non-async part is removed: count 5 with asyncCount 2 and value 100
                    // with asyncValue 40 subtract 3 (only when addCount is set) and 60 from every
                    // ancestor of the copy, the output root included.
                    val i = tree.getCount() - tree.getAsyncCount()
                    val l = tree.getValue() - tree.getAsyncValue()
                    var parent = currentTree.parentTree
                    while (parent != null) {
                        if (addCount) {
                            parent.subtractCount(i)
                        }
                        parent.subtractValue(l)
                        parent = parent.parentTree
                    }
                }
                return true
            }

            fun visitPost(tree: AsyncTree) {
                // Steps up once per visited node; at the output root the parent is null and the
                // cursor stays.
                val parent = currentTree.parentTree
                if (parent != null) {
                    currentTree = parent
                }
            }

            override fun preVisit(node: Any?): Boolean {
                return this.visitPre(node as AsyncTree)
            }

            override fun postVisit(node: Any?) {
                this.visitPost(node as AsyncTree)
            }
        })
        return root
    }
}
