/*
 * The result of ClassFilter.classify: whether a class is profiled.
 */
package com.zendeno.core.structures;

public enum ClassFilterType {
    PROFILED,
    UNPROFILED
}
