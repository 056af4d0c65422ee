package com.zendeno.frontend.allocation;

import com.zendeno.core.data.HeapItemClass;
import com.zendeno.core.heap.HeapSettings;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.Snapshot;
import com.zendeno.frontend.views.allocation.filters.AllocationFilter;

/**
 * A source of the data of an allocation view: its classes, how they may be shown, its filter and
 * the snapshot that they come from.
 */
public interface ViewDataSource {
    /** Told when the source's data changes. */
    interface Listener {
        void dataChanged(ViewDataSource source);
    }

    boolean isGroupable();

    boolean isSortable();

    HeapItemClass[] getChildren();

    boolean isExpandable();

    HeapSettings getSettings();

    AllocationFilter getModel();

    Listener getListener();

    AllocationFilter getFilter();

    AggregationLevel getStatistics();

    Snapshot getSnapshot();

    boolean isDefaultVisible();
}
