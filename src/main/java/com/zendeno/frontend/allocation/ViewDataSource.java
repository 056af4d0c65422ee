package com.zendeno.frontend.allocation;

import com.zendeno.core.data.HeapItemClass;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.Snapshot;
import com.zendeno.frontend.views.allocation.filters.AllocationFilter;

/**
 * What a view provides to the menus of its selection: the selection's settings, and how its data
 * is aggregated, filtered and shown.
 */
public interface ViewDataSource {
    boolean isGroupable();

    boolean isSortable();

    HeapItemClass[] getChildren();

    boolean isExpandable();

    /** The settings of the selection, such as the selected row. */
    Object getSettings();

    AllocationFilter getModel();

    Listener getListener();

    AllocationFilter getFilter();

    AggregationLevel getStatistics();

    Snapshot getSnapshot();

    boolean isDefaultVisible();

    /** Told when the source's data changes. */
    interface Listener {
    }
}
