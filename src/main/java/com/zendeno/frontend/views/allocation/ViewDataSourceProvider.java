package com.zendeno.frontend.views.allocation;

import com.zendeno.frontend.allocation.ViewDataSource;

/**
 * A view that provides a data source of its selection.
 */
public interface ViewDataSourceProvider {
    /**
     * StackTraceMenu calls this on every copy, so the source reflects the selection at that
     * moment.
     */
    ViewDataSource createDataSource();
}
