package com.zendeno.core.model.options;

/**
 * How call stacks are taken: by instrumenting the methods or by sampling the threads.
 */
public enum ProfilingMode {
    /**
     * Declaration order sets each constant's ordinal; reordering changes the ordinals.
     */
    INSTRUMENTATION,
    SAMPLING
}
