package com.zendeno.core.calltree

/**
 * Method ids of nodes that stand for no method.
 */
object RootKind {
    /** A node that groups the payloads of one description. */
    const val DESCRIPTION: Long = -1
}
