package com.zendeno.core.calltree.async

import com.zendeno.core.data.CallTree
import com.zendeno.core.structures.PayloadCallTree

class CallTreeModel {
    /**
     * A view of a call tree; buildTree makes the tree that the view shows.
     */
    abstract class TreeViewBase(private val tree: CallTree, val depth: Int, val useCumulated: Boolean, val skipMerge: Boolean) {
        /**
         * This returns the constructor's tree unless a subclass overrides it. buildTree takes its
         * own flags instead of the properties.
         */
        open fun getTree(): CallTree = tree

        abstract fun buildTree(useCumulated: Boolean, skipMerge: Boolean): PayloadCallTree
    }
}
