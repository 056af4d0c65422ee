package com.zendeno.model.monitors;

/**
 * Where the data of a view comes from, known by its id.
 */
public interface DataProvider {
    /**
     * Tells providers apart. DataSession returns the id it was created with.
     */
    String getId();
}
