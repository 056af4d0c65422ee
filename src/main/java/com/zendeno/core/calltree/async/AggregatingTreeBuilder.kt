/*
 * Builds a new AsyncTree that aggregates a source tree by class or package. One pre/post visit
 * walks the source, keeping a cursor on the output node and a stack that records, for each visited
 * source node, whether the cursor moved down. Consecutive source nodes that map to the same key
 * and line number fold into one output node, while the root method and nodes of special kinds
 * always open a fresh child. Each output node records its source nodes and collects their counts,
 * values and async and suspended figures.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.IdLineNumberPair
import com.zendeno.core.data.NodeKind
import com.zendeno.core.util.TreeVisitorAdapter
import com.zendeno.agent.util.stack.ObjectStack

class AggregatingTreeBuilder(
    methodMappingProvider: MethodMappingProvider,
    filterProvider: FilterProvider,
    private val rootMethodId: Long,
    private val aggregationLevel: AggregationLevel
) : FilteredTreeBase<HotspotTransformer>(methodMappingProvider, filterProvider) {

    /**
     * The returned root is a fresh node with id 0; sourceRoot itself contributes nothing, only its
     * descendants do. flatten and keepTiming only matter for nodes folded into an existing output
     * node.
     */
    fun aggregate(sourceRoot: AsyncTree, flatten: Boolean, keepTiming: Boolean): AsyncTree {
        val root = AsyncTree(0, 0)
        sourceRoot.visit(object : TreeVisitorAdapter<AsyncTree, Any?>() {

            var currentTree: AsyncTree = root

            // one entry per visited level: whether a child was entered, so postVisit knows whether to step back up
            val createdChild: ObjectStack<Boolean> = ObjectStack()

            fun visitPre(sourceTree: AsyncTree): Boolean {
                if (sourceTree != sourceRoot) {
                    var skip = false

                    // newKey stays true for the root method, for nodes without a descriptor or
                    // class descriptor, and for special kinds; such nodes keep their own id and
                    // line number and always enter a child.
                    var newKey = true
                    var key = sourceTree.getId()
                    var lineNumber = sourceTree.getLineNumber()
                    if (key != rootMethodId) {
                        val desc = sourceTree.methodDesc
                        if (desc != null) {
                            val classDesc = desc.getClassDesc()
                            if (classDesc != null && !NodeKind.isSpecial(classDesc.getKind())) {
                                newKey = false
                                lineNumber = 0.toShort()
                                if (aggregationLevel == AggregationLevel.CLASS) {
                                    key = classDesc.getClassId()
                                } else if (aggregationLevel == AggregationLevel.PACKAGE) {
                                    key = classDesc.getPackageId()
                                } else if (classDesc.getKind() === NodeKind.NONE) {
                                    skip = true
                                } else {
                                    key = classDesc.getClassId()
                                }
                            }
                        }
                    }

                    val changed = !skip && (newKey || currentTree.getId() != key || currentTree.getLineNumber() != lineNumber)
                    // Pushed for every non-root node, so visitPost pops exactly once per push.
                    createdChild.push(changed)
                    if (changed) {
                        currentTree = currentTree.addOrGetChild(IdLineNumberPair(key, lineNumber), CallTree.CHILD_CREATOR) as AsyncTree
                    }

                    currentTree.addSourceTree(sourceTree)
                    // counts are only taken over when a new node was entered, unless all three options are off
                    if (keepTiming || flatten || skip) {
                        if (!changed) {
                            return true
                        }
                    }
                    if (sourceTree.executed) {
                        currentTree.executed = true
                    }
                    // On the first suspended contribution the node's whole existing count becomes
                    // suspended; after that every contribution adds to the suspended count, either
                    // its own suspended count or its full count.
                    if (sourceTree.getSuspendedCount() > 0) {
                        if (!currentTree.suspended) {
                            currentTree.suspended = true
                            currentTree.addSuspendedCount(currentTree.getCount())
                        }
                        currentTree.addSuspendedCount(sourceTree.getSuspendedCount())
                    } else {
                        if (currentTree.suspended) {
                            currentTree.addSuspendedCount(sourceTree.getCount())
                        }
                    }
                    currentTree.setCount(currentTree.getCount() + sourceTree.getCount())
                    currentTree.addAsyncCount(sourceTree.getAsyncCount())
                    // Value and async value come only from the node that entered the output node,
                    // whereas counts are also summed from folded nodes when all three options are
                    // off.
                    if (changed) {
                        currentTree.setValue(currentTree.getValue() + sourceTree.getValue())
                        currentTree.addAsyncValue(sourceTree.getAsyncValue())
                    }
                }
                return true
            }

            fun visitPost(sourceTree: AsyncTree) {
                if (sourceTree != sourceRoot) {
                    if (createdChild.pop()) {
                        // Stays on the node when it has no parent, so the cursor never leaves the
                        // output root.
                        currentTree = currentTree.parentTree ?: currentTree
                    }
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
