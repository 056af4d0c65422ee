package com.zendeno.core.calltree

/**
 * Tells which classes the user excluded from the view.
 */
fun interface FilterProvider {
    /**
     * Returning true removes the class from the view.
     */
    fun isExcluded(className: String): Boolean
}
