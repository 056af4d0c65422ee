package com.zendeno.frontend.allocation;

import com.zendeno.core.data.HeapItemClass;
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
    }

    /**
     * These flags tell the view which ways of showing the classes are offered.
     */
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

    /**
     * The snapshot that the classes and their statistics come from.
     */
    Snapshot getSnapshot();

    boolean isDefaultVisible();
}
