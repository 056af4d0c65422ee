package com.zendeno.frontend.converters

import com.zendeno.agent.comm.CommParameters
import com.zendeno.core.data.CallTree
import com.zendeno.integrations.commands.DataRequestCommand

/**
 * Callback that lets the frontend take part when a graph request is served.
 */
interface GraphRequestHandler {

    /**
     * @param command DataRequestCommand
     * @param graphData Object
     * @param commParameters CommParameters
     * @param callTree CallTree
     */
    fun handleGraphData(command: DataRequestCommand?, graphData: Any?, commParameters: CommParameters?, callTree: CallTree?)

    /**
     * @param probeName String
     */
    fun selectProbe(probeName: String?)
}
