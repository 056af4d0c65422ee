package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodGraph

/**
 * Filters the threads of CPU and probe graphs.
 */
enum class ThreadStatus { ALL, RUNNING, SLEEPING, BLOCKING, NET_IO }

/**
 * Selects objects for allocation graphs.
 */
enum class Liveness { LIVE, GCED, ALL }

/** The classes whose allocations a graph shows, null for all. */
class AllocSelection(val nameSelection: String?)

/** A removed method of a call tree, or the removed path that ends with it. */
class RemovalEntry(val method: MethodDescriptor, val path: Boolean)

/**
 * What the IDE asks the GUI: the method graph of the CPU, allocation or probe call tree.
 */
sealed class DataRequestCommand {
    class CpuGraphRequestCommand(val threadStatus: ThreadStatus) : DataRequestCommand()
    /**
     * A null nameSelection means all classes, as in AllocSelection.
     */
    class AllocGraphRequestCommand(val liveness: Liveness, val nameSelection: String?) : DataRequestCommand()
    class ProbeGraphRequestCommand(val probeName: String, val threadStatus: ThreadStatus) : DataRequestCommand()
}

/**
 * The settings that a graph was made with.
 */
sealed class GraphConfiguration {
    class CpuConfiguration(val instrumentation: Boolean, val threadStatus: ThreadStatus, val threadName: String?) : GraphConfiguration()
    class AllocConfiguration(val liveness: Liveness, val selection: AllocSelection) : GraphConfiguration()
    class ProbeConfiguration(val probeName: String, val threadStatus: ThreadStatus) : GraphConfiguration()
}

/**
 * The GUI's answer to a DataRequestCommand.
 */
sealed class DataCommand<T>(val data: T) {
    /**
     * configuration tells the settings the graph was made with, which may differ from those asked
     * for.
     */
    class MethodGraphDataCommand(graph: MethodGraph, val configuration: GraphConfiguration) : DataCommand<MethodGraph>(graph)
    /**
     * The error message is carried as the data.
     */
    class ErrorDataCommand(message: String) : DataCommand<String>(message)
}
