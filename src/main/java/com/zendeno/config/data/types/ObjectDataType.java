package com.zendeno.config.data.types;

/**
 * The objects that a view of objects shows.
 */
public enum ObjectDataType {
    /** All objects on the heap, from the heap histogram. */
    ALL_OBJECTS
}
