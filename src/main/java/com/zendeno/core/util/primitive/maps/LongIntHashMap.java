/*
 * Backs the long-to-int map with a boxed HashMap; because absent keys read as 0, a key stored with
 * 0 cannot be told apart from a missing one.
 */
package com.zendeno.core.util.primitive.maps;

import com.zendeno.core.util.collections.primitive.LongIntMap;

import java.util.HashMap;

public class LongIntHashMap implements LongIntMap {
    private final HashMap<Long, Integer> map = new HashMap<Long, Integer>();

    public int get(long key) {
        Integer value = map.get(key);
        return value == null ? 0 : value;
    }

    public int put(long key, int value) {
        Integer previous = map.put(key, value);
        return previous == null ? 0 : previous;
    }
}
