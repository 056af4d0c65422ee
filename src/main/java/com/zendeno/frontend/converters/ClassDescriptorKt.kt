/*
 * Turns a possibly null MethodInfo into a ClassDescriptor by copying its class id, name, loader
 * info and module info, and gives ClassDescriptor.UNKNOWN for null.
 */
package com.zendeno.frontend.converters

import com.zendeno.core.data.MethodInfo
import com.zendeno.integrations.data.ClassDescriptor

fun MethodInfo?.toClassDescriptor() : ClassDescriptor {
    return when(this) {
        null -> ClassDescriptor.UNKNOWN
        else -> ClassDescriptor(
            getClassId(),
            getClassName(),
            getClassLoaderInfo(),
            getModuleInfo()
        )
    }
}
