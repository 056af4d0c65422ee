package com.zendeno.core.calltree

/**
 * Base of the builders that make new trees from call trees; T is the builder's own type.
 */
open class TreeBase<T>
