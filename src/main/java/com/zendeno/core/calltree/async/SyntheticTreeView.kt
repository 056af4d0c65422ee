/*
 * A tree view over an AsyncTree and its cumulated counterpart that hands the base view either tree
 * or a suspended-time merge of it built by AsyncTreeMerger.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.data.CallTree
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.structures.PayloadCallTree

class SyntheticTreeView(
    callTree: AsyncTree,
    private val cumulatedTree: AsyncTree,
    depth: Int,
    useCumulated: Boolean,
    skipMerge: Boolean,
    private val syntheticMethodDesc: MethodDesc,
    private val mergeAsync: Boolean,
    private val mergeSuspended: Boolean
) : CallTreeModel.TreeViewBase(callTree, depth, useCumulated, skipMerge) {
    val asyncTree: AsyncTree
        get() = super.getTree() as AsyncTree

    override fun getTree(): CallTree {
        return asyncTree
    }

    /**
     * Without merging, the stored tree itself is returned; with mergeSuspended and no skipMerge,
     * each call builds a new copy, propagating suspended time to ancestors only for the cumulated
     * tree, and mergeAsync decides whether suspended counts are added too.
     */
    fun selectTree(useCumulated: Boolean, skipMerge: Boolean): AsyncTree {
        return if (useCumulated) {
            if (!skipMerge && this.mergeSuspended) {
                AsyncTreeMerger.mergeSuspended(cumulatedTree, true, syntheticMethodDesc.getId(), this.mergeAsync)
            } else {
                cumulatedTree
            }
        } else {
            if (!skipMerge && this.mergeSuspended) {
                AsyncTreeMerger.mergeSuspended(asyncTree, false, syntheticMethodDesc.getId(), this.mergeAsync)
            } else {
                asyncTree
            }
        }
    }

    override fun buildTree(useCumulated: Boolean, skipMerge: Boolean): PayloadCallTree {
        return selectTree(useCumulated, skipMerge)
    }
}
