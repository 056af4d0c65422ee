package com.zendeno.frontend.views.allocation.filters;

/**
 * A filter of the rows of an allocation view.
 */
public interface AllocationFilter {
}
