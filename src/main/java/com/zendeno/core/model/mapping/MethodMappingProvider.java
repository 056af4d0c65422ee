package com.zendeno.core.model.mapping;

import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

/**
 * Resolves the method ids of call trees.
 */
public interface MethodMappingProvider {
    /**
     * Call trees hold method ids only; this map turns them into descriptions.
     */
    LongKeyedMap<MethodDesc> getMethodIdToMethodDesc();
}
