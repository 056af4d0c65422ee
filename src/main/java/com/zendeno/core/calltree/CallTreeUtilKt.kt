/*
 * Small helpers over the call-tree and primitive-collection types: identity-based sets, access to
 * a sole child, index-aware iteration, put-style setters and a lookup of the synthetic-node method
 * descriptor.
 */
package com.zendeno.core.calltree

import com.zendeno.core.model.mapping.MethodMappingProvider
import com.zendeno.core.data.CallTree
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.data.NodeKind
import com.zendeno.core.structures.PayloadCallTree
import com.zendeno.core.util.collections.primitive.IndexedIterator
import com.zendeno.core.util.collections.primitive.IntIndexedList
import com.zendeno.core.util.collections.primitive.LongIntMap
import com.zendeno.core.util.collections.primitive.LongKeyedMap
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Membership uses reference identity, so two equal but distinct objects are both kept.
 */
fun <T> newIdentitySet(): MutableSet<T> = Collections.newSetFromMap(IdentityHashMap())

/**
 * Null both for a leaf and for a node with two or more children.
 */
inline val CallTree.singleChild: CallTree?
    get() = if (childCount == 1) getChild(0) else null

inline val PayloadCallTree.singleChild: PayloadCallTree?
    get() = if (childCount == 1) getChild(0) as PayloadCallTree else null

/**
 * Calls advance before reading index and value, and runs until hasNext is false, so the iterator
 * is left exhausted.
 */
inline fun <T> IndexedIterator<T>.forEach(function: (Int, T) -> Unit) {
    while (hasNext()) {
        advance()
        function(index(), value())
    }
}

fun <T> IntIndexedList<T>.set(i: Int, value: T): T =
    this.put(i, value)

fun <T> LongKeyedMap<T>.set(l: Long, value: T): T =
    this.put(l, value)

fun LongIntMap.setLongIntKeyed(l: Long, i: Int): Int =
    this.put(l, i)

/**
 * The mapping function runs only when get returns null; its result is stored and then returned.
 */
inline fun <T : Any> LongKeyedMap<T>.computeIfAbsent(l: Long, mappingFunction: (Long) -> T): T {
    val existing = this.get(l)
    if (existing != null) return existing
    val created = mappingFunction(l)
    this.put(l, created)
    return created
}

/**
 * Returns the first descriptor, in the map's iteration order, whose class kind is SYNTHETIC_NODE,
 * and throws IllegalStateException when there is none.
 */
fun findSyntheticNodeDesc(methodMappingProvider: MethodMappingProvider): MethodDesc {
    return methodMappingProvider.methodIdToMethodDesc.values().firstOrNull { it.getClassDesc()?.getKind() == NodeKind.SYNTHETIC_NODE }
        ?: throw IllegalStateException("synthetic node method desc not found")
}
