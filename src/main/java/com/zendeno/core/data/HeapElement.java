package com.zendeno.core.data;

/**
 * A row of the heap views.
 */
public interface HeapElement {
}
