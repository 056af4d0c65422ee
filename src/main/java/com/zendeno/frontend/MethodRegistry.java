package com.zendeno.frontend;

import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.model.options.AggregationLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * The methods that the session's data names by their keys. The engine names a method by its
 * class, so the name is the same at each aggregation level.
 */
public class MethodRegistry {
    private final Map<Long, String> names = new HashMap<>();

    public void addNames(Map<Long, String> names) {
        // A later name replaces an earlier one with the same key. The window keeps one registry,
        // so names from earlier sessions stay.
        this.names.putAll(names);
    }

    /**
     * @return null for a key that the session's data has not named
     */
    public MethodDesc findMethodDesc(long key) {
        String name = names.get(key);
        // The name is given as the class, with an empty signature and no declaring class.
        // IdeConnection.navigate then sends the name as the class to show.
        return name == null ? null : new MethodDesc(key, name, "", null);
    }

    public String formatName(long key, AggregationLevel level) {
        // The level is ignored, because the name is the same at each level. Gives null for a key
        // not named.
        return names.get(key);
    }
}
