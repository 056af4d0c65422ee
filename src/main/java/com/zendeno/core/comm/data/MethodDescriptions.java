package com.zendeno.core.comm.data;

import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.util.collections.primitive.LongKeyedMap;
import com.zendeno.core.util.primitive.maps.LongMapBase;

import java.util.Map;

/**
 * The methods that a live agent's call trees have named so far. The engine names a method by its
 * class.
 */
public class MethodDescriptions {
    private final LongKeyedMap<MethodDesc> descriptors = new LongMapBase<>();

    /**
     * An id keeps the first name it was given; a later name for the same id is dropped.
     */
    public synchronized void addNames(Map<Integer, String> names) {
        for (Map.Entry<Integer, String> name : names.entrySet())
            if (descriptors.get(name.getKey()) == null)
                descriptors.put(name.getKey(), new MethodDesc(name.getKey(), name.getValue(), "", null));
    }

    /**
     * This is the map itself, so names added later by addNames show up in it.
     */
    public LongKeyedMap<MethodDesc> getDescriptors() {
        return descriptors;
    }
}
