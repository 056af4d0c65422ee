package com.zendeno.core.heap;

import com.zendeno.core.data.MethodInfo;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;

/**
 * The heap data settings of a session: the resolver of the class ids in its heap data.
 */
public class HeapSettings {
    private LongKeyedMap<MethodInfo> resolver;

    public LongKeyedMap<MethodInfo> getResolver() {
        // Null until setResolver is called.
        return resolver;
    }

    public void setResolver(LongKeyedMap<MethodInfo> resolver) {
        this.resolver = resolver;
    }
}
