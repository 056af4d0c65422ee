package com.zendeno.integrations.data

/**
 * A class of the profiled application as the IDE gets it. The class loader and module are
 * descriptions, null where the agent did not record them.
 */
data class ClassDescriptor(val id: Long, val className: String, val classLoaderInfo: String?, val moduleInfo: String?) {
    companion object {
        @JvmField
        val UNKNOWN = ClassDescriptor(-1, "<unknown class>", null, null)
    }
}

/**
 * A method of the profiled application as the IDE gets it.
 */
data class MethodDescriptor(val id: Long, val methodName: String, val methodSignature: String, val classDescriptor: ClassDescriptor)

/**
 * The methods of a call tree with the calls between them. In the GUI a node's method is a
 * MethodDesc, which the GUI's serializers write as a MethodDescriptor for the IDE.
 */
class MethodGraph(val nodes: List<Node>, val calls: List<Call>) {
    /** The time (ns, or bytes for allocations) in all calls of the method, and in the method itself. */
    class Node(val method: Any, val totalValue: Long, val selfValue: Long, val count: Int)

    /** The calls from one node to another, by their indexes in nodes. */
    class Call(val caller: Int, val callee: Int, val value: Long, val count: Int)
}
