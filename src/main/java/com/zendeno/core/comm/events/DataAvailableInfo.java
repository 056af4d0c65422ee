package com.zendeno.core.comm.events;

/**
 * Tells the listeners of a model that data arrived from its source.
 */
public class DataAvailableInfo {
    private final Object data;

    /**
     * The source is not kept; only the data can be read back.
     */
    public DataAvailableInfo(Object source, Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
