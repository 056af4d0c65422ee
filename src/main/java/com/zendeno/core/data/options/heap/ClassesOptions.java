package com.zendeno.core.data.options.heap;

/**
 * Which classes of a heap dump to read: those of the dump with the id, with a flag that the dump's
 * reader defines.
 */
public record ClassesOptions(long heapDumpId, boolean flag) {
}
