package com.zendeno.core.model.classes;

import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

/**
 * A class of objects in a session's heap data.
 */
public interface ObjectClass {
    /**
     * @param classInfo the session's classes by id; null where the name was resolved before
     */
    String getName(LongKeyedMap<MethodInfo> classInfo);
}
