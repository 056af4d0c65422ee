package com.zendeno.core.data.options.heap;

/**
 * How a heap dump is read, as flags that the heap dump's reader defines.
 */
public record HeapDumpOptions(boolean... flags) {
}
