/*
 * Wraps a boxed HashMap; values returns the map's live view, which reflects later puts, and a
 * stored null reads the same as an absent key.
 */
package com.zendeno.core.util.primitive.maps;

import com.zendeno.core.util.collections.primitive.LongKeyedMap;

import java.util.Collection;
import java.util.HashMap;

public class LongMapBase<T> implements LongKeyedMap<T> {
    private final HashMap<Long, T> map = new HashMap<Long, T>();

    public T get(long key) {
        return map.get(key);
    }

    public T put(long key, T value) {
        return map.put(key, value);
    }

    public Collection<T> values() {
        return map.values();
    }
}
