/*
 * Turns graph requests from the integration layer into call-tree requests to the agent and answers
 * them with built graphs. handleRequest picks CPU, allocation or probe handling by the command's
 * type. Each request method asks the agent asynchronously and calls back only when the response
 * has the expected data type. The callback schedules sendGraph on the caller's executor, which
 * builds the graph, passes it to the GraphRequestHandler, then gives the receiver a
 * MethodGraphDataCommand, or an ErrorDataCommand if building failed.
 */
package com.zendeno.frontend.converters

import com.zendeno.core.comm.AgentCommunication
import com.zendeno.core.comm.CommType
import com.zendeno.core.comm.data.AllocationData
import com.zendeno.core.comm.data.CpuCallTreeData
import com.zendeno.core.comm.data.ProbeCallTreeData
import com.zendeno.core.comm.events.CommEvent
import com.zendeno.core.comm.events.CommEventListener
import com.zendeno.core.comm.params.AgentMode
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.comm.params.CallParameters
import com.zendeno.core.comm.params.CpuTreeParameters
import com.zendeno.core.comm.params.NameFilter
import com.zendeno.core.comm.params.ProbeParameters
import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.comm.params.alloc.AllocGraphParameters
import com.zendeno.core.comm.params.alloc.ViewMode
import com.zendeno.core.data.CallTree
import com.zendeno.frontend.view.calltree.common.removal.RemovalState
import com.zendeno.frontend.views.graph.builder.GraphBuilder
import com.zendeno.frontend.views.graph.builder.GraphResult
import com.zendeno.integrations.commands.AllocSelection
import com.zendeno.integrations.commands.DataCommand
import com.zendeno.integrations.commands.DataRequestCommand
import com.zendeno.integrations.commands.GraphConfiguration
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.ThreadStatus
import java.util.concurrent.ExecutorService

/**
 * agentCommunication serves the tree requests and, at build time, the agent mode and method
 * descriptions; frontendHandler is told of each built graph and of probe selections.
 */
class GraphRequestDispatcher(private val agentCommunication: AgentCommunication, private val frontendHandler: GraphRequestHandler) {
    /**
     * @param request DataRequestCommand
     * @param executorService ExecutorService
     * @param receiver Function1
     */
    fun handleRequest(request: DataRequestCommand, executorService: ExecutorService, receiver: Function1<DataCommand<*>, Unit>) {
        // Only the three request subtypes below are handled; any other command falls through, and
        // the receiver is never called for it.
        val command: DataRequestCommand? = request
        if (command is DataRequestCommand.CpuGraphRequestCommand) {
            // The converted thread status drives the CPU request and also sets the first build
            // flag: a filtered status gives false, an unfiltered one gives true.
            val statisticsData = wrapCoreThreadStatus(command.threadStatus)
            this.requestCpuTree(statisticsData, fun(callTree: CallTree, parameters: CallParameters<out Any>) {
                // Building runs on the executor, so the response listener returns without waiting
                // for the graph.
                executorService.execute(fun() {
                    this@GraphRequestDispatcher.sendGraph(
                        request, GraphConfiguration.CpuConfiguration(this@GraphRequestDispatcher.isInstrumentationMode(), command.threadStatus, null), 
                        !statisticsData.isFiltered(), callTree, parameters, receiver
                    )
                })
            })
        } else if (command is DataRequestCommand.AllocGraphRequestCommand) {
            // Allocation graphs always pass true as the first build flag.
            this.requestAllocTree(command.liveness, command.nameSelection, fun(callTree: CallTree, parameters: CallParameters<out Any>) {
                executorService.execute(fun() {
                    this@GraphRequestDispatcher.sendGraph(
                        request, GraphConfiguration.AllocConfiguration(command.liveness, AllocSelection(command.nameSelection)), true, callTree, parameters, receiver = receiver
                    )
                })
            })
        } else if (command is DataRequestCommand.ProbeGraphRequestCommand) {
            this.requestProbeTree(command.probeName, command.threadStatus, fun(callTree: CallTree, parameters: CallParameters<out Any>) {
                try {
                    // The probe is selected in the listener before the build is scheduled; a
                    // failure here is only printed, so the graph is still sent.
                    this@GraphRequestDispatcher.frontendHandler.selectProbe(command.probeName)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                executorService.execute(fun() {
                    this@GraphRequestDispatcher.sendGraph(
                        request, 
                        GraphConfiguration.ProbeConfiguration(command.probeName, command.threadStatus), 
                        true, 
                        callTree, 
                        parameters, 
                        receiver = receiver
                    )
                })
            })
        }

    }

    /**
     * The steps run in a fixed order: build, notify the handler, then reply, so the handler sees
     * the result before the receiver does.
     */
    private fun sendGraph(command: DataRequestCommand, configuration: GraphConfiguration, isAdded: Boolean, callTree: CallTree, parameters: CallParameters<out Any>, receiver: Function1<DataCommand<*>, Unit>) {
        val graphResult: GraphResult
        try {
        graphResult = GraphBuilder.build(
             isAdded,
             false,
             this.agentCommunication.getMethodDescriptions().descriptors,
             isInstrumentationMode(),
             null,
             RemovalState(),
             parameters,
             callTree
        )
        } catch (e: Exception) {
            // A build failure ends the request with the exception text; the handler is not called
            // and no graph command follows.
            receiver(DataCommand.ErrorDataCommand(e.toString()))
            e.printStackTrace()
            return
        }

        try {
        // Handler errors are printed and swallowed, so they cannot keep the graph from reaching
        // the receiver.
        frontendHandler.handleGraphData(command, graphResult, parameters, callTree)
        } catch (e: Throwable) {
        e.printStackTrace()
        }

        receiver(DataCommand.MethodGraphDataCommand(graphResult.graph, configuration))
    }

    private fun isInstrumentationMode(): Boolean {
        return this.agentCommunication.getMode() === AgentMode.INSTRUMENTATION
    }

    /**
     * @return Unit
     */
    private fun requestCpuTree(statisticsData: StatisticsData, callback: Function2<CallTree, CallParameters<out Any>, Unit>) {
        // The same parameter object is passed to the callback, so the graph is built with exactly
        // the settings that were requested.
        val cpuTreeParameters = CpuTreeParameters(null, AggregationLevel.METHOD, statisticsData, null)
        this.agentCommunication.request(CommType.INDEPENDENT_CPU_TREE, cpuTreeParameters, CommEventListener { event: CommEvent ->
                val data = event.response
                // Responses of any other type are dropped, so the callback, and with it the
                // receiver, is reached only for CPU tree data.
                if (data is CpuCallTreeData) {
                    callback(data.callStackTree, cpuTreeParameters)
                }
            }
        )
    }

    /**
     * @param probeName String
     * @param threadStatus ThreadStatus
     * @param callback Function2
     * @return Unit
     */
    private fun requestProbeTree(probeName: String, threadStatus: ThreadStatus, callback: Function2<CallTree, CallParameters<out Any>, Unit>) {
        val probeParameters = ProbeParameters(
            AggregationLevel.METHOD,
            null,
            wrapCoreThreadStatus(threadStatus),
            probeName,
            null,
            true
        )
        this.agentCommunication.request(CommType.PAYLOAD_CALLTREE_UPDATE, probeParameters, CommEventListener { event: CommEvent ->
                val data = event.response;
                if (data is ProbeCallTreeData) {
                    callback(data.callStackTree, probeParameters);
                }
            }
         );
    }

    /**
     * @param liveness Liveness
     * @param nameSelection String
     * @param callback Function2
     * @return Unit
     */
    private fun requestAllocTree(liveness: Liveness, nameSelection: String?, callback: Function2<CallTree, CallParameters<out Any>, Unit>) {
        val nameFilter: NameFilter
        // For example, null and "" both give NameFilter.EMPTY, while "Foo" gives a filter built
        // from that text.
        if (nameSelection.isNullOrEmpty()) {
            nameFilter = NameFilter.EMPTY
        } else {
            nameFilter = NameFilter(nameSelection)
        }

        // withFlag and withMode are applied after construction and the result is cast back; that
        // final object is both sent and handed to the callback.
        val allocParameters = AllocGraphParameters(
            true,
            AggregationLevel.METHOD,
            toCoreLiveness(liveness),
            null,
            null,
            nameFilter,
            true,
            null
        ).withFlag(true).withMode(ViewMode.GRAPH) as AllocGraphParameters
        this.agentCommunication.request(CommType.ALLOCATION_UPDATE, allocParameters, CommEventListener { event: CommEvent ->
            val data = event.response
            if (data is AllocationData) {
                callback(data.allocationTree, allocParameters)
            }
        })
    }
}
