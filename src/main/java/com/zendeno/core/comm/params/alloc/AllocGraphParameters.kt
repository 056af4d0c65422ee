/*
 * Carries the parameters of a request for an allocation call tree, with statistics fixed to
 * StatisticsData.ALL. Each with method builds a new instance that replaces one value and keeps the
 * rest, so a request that is held never changes.
 */
package com.zendeno.core.comm.params.alloc

import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.comm.data.AllocationData
import com.zendeno.core.comm.params.CallParameters
import com.zendeno.core.comm.params.NameFilter
import com.zendeno.core.model.options.AggregationLevel
import com.zendeno.core.model.options.LivenessType

enum class ViewMode { GRAPH }

/**
 * The parameters of a request for the call tree of the recorded allocations.
 */
class AllocGraphParameters(val flag: Boolean, aggregationLevel: AggregationLevel, val liveness: LivenessType, val threadName: String?,
                           val className: String?, val nameFilter: NameFilter, val withArrays: Boolean, val mode: ViewMode?) :
    CallParameters<AllocationData>(aggregationLevel, StatisticsData.ALL) {

    /**
     * For example, withFlag(true) keeps the liveness, thread, class name, filter and mode of this
     * request.
     */
    fun withFlag(flag: Boolean) = AllocGraphParameters(flag, aggregationLevel, liveness, threadName, className, nameFilter, withArrays, mode)

    fun withMode(mode: ViewMode) = AllocGraphParameters(flag, aggregationLevel, liveness, threadName, className, nameFilter, withArrays, mode)
}
