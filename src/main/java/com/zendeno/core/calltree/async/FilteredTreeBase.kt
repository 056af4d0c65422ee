/*
 * Base for tree builders that need method descriptors and exclusion filters: it resolves a node's
 * MethodDesc by id through the mapping provider, asks the FilterProvider whether its filter name
 * is excluded and memoizes the answer per descriptor instance.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.calltree.FilterProvider
import com.zendeno.core.calltree.TreeBase
import com.zendeno.core.calltree.findSyntheticNodeDesc
import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.IdLineNumberPair
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.NodeKind
import java.util.IdentityHashMap

open class FilteredTreeBase<T : FilteredTreeBase<T>>(
    protected val methodMappingProvider: MethodMappingProvider,
    protected val filterProvider: FilterProvider
) : TreeBase<T>() {

    /**
     * Resolved at construction, so construction throws IllegalStateException when the mapping has
     * no SYNTHETIC_NODE descriptor.
     */
    protected val syntheticMethodDesc: MethodDesc = findSyntheticNodeDesc(methodMappingProvider)

    private val filterCache = IdentityHashMap<MethodDesc, Boolean>()

    /**
     * For CUMULATION_CLASS kinds the method name is matched against the filters instead of the
     * class name; null when there is no class descriptor.
     */
    protected val MethodDesc.filterClassName: String?
        get() = getClassDesc()?.let { classDesc ->
            if (classDesc.getKind() === NodeKind.CUMULATION_CLASS) {
                getMethodName()
            } else {
                classDesc.getClassName()
            }
        }

    /**
     * A descriptor without a filter name counts as not excluded; the cache compares by identity,
     * so equal but distinct descriptors are looked up separately.
     */
    protected val MethodDesc.filtered: Boolean?
        get() = filterCache.computeIfAbsent(this) { m ->
            m.filterClassName?.let { filterProvider.isExcluded(it) } ?: false
        }

    protected val CallTree.filtered: Boolean
        get() = methodDesc?.filtered == true

    protected val CallTree.methodDesc: MethodDesc?
        get() = methodMappingProvider.methodIdToMethodDesc.get(getId())

    protected val CallTree.idLineNumberPairWithoutLineNumber: IdLineNumberPair
        get() {
            val kind: NodeKind? = methodDesc?.getClassDesc()?.getKind()
            return if (isNonSourceKind(kind)) idLinePair else IdLineNumberPair(getId(), 0.toShort())
        }

    private fun isNonSourceKind(kind: NodeKind?): Boolean {
        return NodeKind.isSpecial(kind) || kind === NodeKind.TRACKING_SUSPENDED
    }
}
