/*
 * Orders call trees by value, largest first. Arguments that are not CallTree throw
 * ClassCastException.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.data.CallTree
import kotlin.comparisons.compareValues

class ValueDescendingComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val second = o2 as CallTree
        val first = o1 as CallTree

        return compareValues(second.value, first.value)
    }
}
