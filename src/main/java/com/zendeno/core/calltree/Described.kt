package com.zendeno.core.calltree

/**
 * A node shown by its description instead of a method.
 */
interface Described {
    /**
     * The text that the view shows for the node in place of a method name.
     */
    val description: String
}
