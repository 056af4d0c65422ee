package com.zendeno.core.comm.params

import com.zendeno.agent.comm.CommParameters
import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.comm.data.CpuCallTreeData
import com.zendeno.core.comm.data.ProbeCallTreeData
import com.zendeno.core.model.options.AggregationLevel

/** How the agent records calls. */
enum class AgentMode { INSTRUMENTATION }

/** The classes whose data a view shows, by their names; EMPTY for all. */
class NameFilter(val names: String) {
    companion object {
        @JvmField
        val EMPTY = NameFilter("")
    }
}

/**
 * The parameters of a request for a call tree; T is the kind of data that answers it.
 */
abstract class CallParameters<T>(val aggregationLevel: AggregationLevel, val statisticsData: StatisticsData) : CommParameters

/**
 * The type argument ties this request to a CpuCallTreeData answer. threadName and nameFilter may
 * be null.
 */
class CpuTreeParameters(val threadName: String?, aggregationLevel: AggregationLevel, statisticsData: StatisticsData, val nameFilter: NameFilter?) :
    CallParameters<CpuCallTreeData>(aggregationLevel, statisticsData)

/**
 * Unlike CpuTreeParameters, aggregationLevel comes before threadName here, so positional calls
 * must follow this order.
 */
class ProbeParameters(aggregationLevel: AggregationLevel, val threadName: String?, statisticsData: StatisticsData, val probeName: String,
                      val nameFilter: NameFilter?, val withPayloads: Boolean) : CallParameters<ProbeCallTreeData>(aggregationLevel, statisticsData)
