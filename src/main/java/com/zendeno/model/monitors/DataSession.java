package com.zendeno.model.monitors;

/**
 * The data of a profiling session as the thread views show it.
 */
public class DataSession implements DataProvider {
    /**
     * Fixed at creation and returned as the DataProvider id.
     */
    private final String id;

    public DataSession(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
