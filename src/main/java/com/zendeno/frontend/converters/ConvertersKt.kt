/*
 * Maps liveness and thread-status enums between the core model and the integration commands, and
 * builds MethodDescriptor lists from method ids looked up in a LongKeyedMap of MethodDesc. Each
 * list builder runs its ids through the private toMethodDescriptor, which returns null when a desc
 * or its class desc is missing, so mapNotNull drops those ids. The list builders return an empty
 * list when either the receiver or the map is null.
 */
package com.zendeno.frontend.converters

import com.zendeno.core.settings.view.CallTreeRemovalConfig
import com.zendeno.core.model.options.LivenessType as CoreLiveness
import com.zendeno.core.analysis.settings.StatisticsData
import com.zendeno.core.data.IdLineNumberPair
import com.zendeno.core.data.MethodDesc
import com.zendeno.core.util.collections.primitive.LongKeyedMap
import com.zendeno.integrations.commands.Liveness
import com.zendeno.integrations.commands.RemovalEntry
import com.zendeno.integrations.commands.ThreadStatus
import com.zendeno.integrations.data.ClassDescriptor
import com.zendeno.integrations.data.MethodDescriptor

/**
 * The when has no else branch, so adding a Liveness constant stops compilation until it is mapped
 * here.
 */
fun toCoreLiveness(liveness: Liveness): CoreLiveness {
    return when (liveness) {
      Liveness.LIVE -> CoreLiveness.LIVE
      Liveness.GCED -> CoreLiveness.GCED
      Liveness.ALL -> CoreLiveness.ALL
    }
}

/**
 * A null input maps to ALL, so a null status read back through toCoreThreadStatus comes out as ALL
 * and not as null.
 */
fun toThreadStatus(statisticsData: StatisticsData?): ThreadStatus {
    return when (statisticsData) {
        StatisticsData.ALL -> ThreadStatus.ALL
        StatisticsData.RUNNING -> ThreadStatus.RUNNING
        StatisticsData.SLEEPING -> ThreadStatus.SLEEPING
        StatisticsData.BLOCKING -> ThreadStatus.BLOCKING
        StatisticsData.NET_IO -> ThreadStatus.NET_IO
        null -> ThreadStatus.ALL
    }
}

/**
 * Reverse of toThreadStatus, and null falls back to ALL in the same way.
 */
fun toCoreThreadStatus(status: ThreadStatus?) : StatisticsData {
    return when(status) {
        ThreadStatus.ALL -> StatisticsData.ALL
        ThreadStatus.RUNNING -> StatisticsData.RUNNING
        ThreadStatus.SLEEPING -> StatisticsData.SLEEPING
        ThreadStatus.BLOCKING -> StatisticsData.BLOCKING
        ThreadStatus.NET_IO -> StatisticsData.NET_IO
        null -> StatisticsData.ALL
    }
}

/**
 * Keeps the input order and skips ids with no entry or no class desc; for example, three pairs
 * with one unknown id give two descriptors.
 */
fun List<IdLineNumberPair>?.toMethodDescriptors(descs : LongKeyedMap<MethodDesc>?) : List<MethodDescriptor> {
    if (this == null || descs == null) return emptyList()

    return mapNotNull { descs.get(it.getId())?.toMethodDescriptor() }
}

/**
 * Plain method ids come first as entries flagged false, then each path as an entry for its last
 * method flagged true. An empty path has no last method and is dropped.
 */
fun CallTreeRemovalConfig?.toRemovalEntries(descs : LongKeyedMap<MethodDesc>?) : List<RemovalEntry> {
    if (this == null || descs == null) return emptyList()

    val result = mutableListOf<RemovalEntry>()

    // getMethods gives raw ids, so they go straight into the map lookup without getId.
    result.addAll(getMethods().mapNotNull{descs.get(it)?.toMethodDescriptor()}.map{RemovalEntry(it, false)})
    // a removed path is identified by its last method
    result.addAll(getPaths().mapNotNull{path -> path.lastOrNull()?.let{descs.get(it.getId())}.toMethodDescriptor()}.map{RemovalEntry(it, true)})

    return result
}

/**
 * The receiver is nullable so that a failed map lookup can be passed in directly, and the null
 * result is what mapNotNull filters out.
 */
private fun MethodDesc?.toMethodDescriptor(): MethodDescriptor? {
        val classDesc = this?.getClassDesc()
        if (this == null || classDesc == null) return null

        return MethodDescriptor(getId(), getMethodName(), getMethodSignature(),
            ClassDescriptor(
                classDesc.getClassId(),
                classDesc.getClassName(),
                classDesc.getClassLoaderInfo(),
                classDesc.getModuleInfo()
            )
        )
    }


/**
 * Same mapping as toCoreThreadStatus but takes a non-null status, so there is no fallback to ALL.
 */
fun wrapCoreThreadStatus(status : ThreadStatus) : StatisticsData {
    return when(status) {
        ThreadStatus.ALL -> StatisticsData.ALL
        ThreadStatus.RUNNING -> StatisticsData.RUNNING
        ThreadStatus.SLEEPING -> StatisticsData.SLEEPING
        ThreadStatus.BLOCKING -> StatisticsData.BLOCKING
        ThreadStatus.NET_IO -> StatisticsData.NET_IO
    }
}
