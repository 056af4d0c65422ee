package com.zendeno.shared.config.types;

/**
 * Which objects a comparison of objects compares: all objects on the heap, the recorded ones or
 * those of a heap snapshot.
 */
public enum ObjectScope {
    /**
     * Renaming a constant changes what name() and valueOf use for it.
     */
    ALL_OBJECTS,
    RECORDED_OBJECTS,
    HEAP_SNAPSHOT
}
