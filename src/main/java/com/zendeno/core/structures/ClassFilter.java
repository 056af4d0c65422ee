package com.zendeno.core.structures;

/**
 * Tells which classes are profiled.
 */
public interface ClassFilter {
    /**
     * Answers PROFILED or UNPROFILED for each class name.
     */
    ClassFilterType classify(String className);
}
