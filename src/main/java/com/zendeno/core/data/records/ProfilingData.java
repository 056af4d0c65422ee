package com.zendeno.core.data.records;

/**
 * Data of a recording that views register for by its class.
 */
public abstract class ProfilingData {
}
