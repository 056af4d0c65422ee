/*
 * Supplies fixed defaults for the ViewDataSource methods, so a subclass overrides only what it
 * needs. By default a source is not groupable, sortable or expandable, returns null for its
 * children, settings, model, listener, filter, statistics and snapshot, and is visible.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.data.HeapItemClass;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.model.options.Snapshot;
import com.zendeno.frontend.views.allocation.filters.AllocationFilter;

public abstract class AbstractAllocationSource implements ViewDataSource {

	@Override
	public boolean isGroupable() {
		return false;
	}

	@Override
	public boolean isSortable() {
		return false;
	}

	@Override
	public HeapItemClass[] getChildren() {
		// Null rather than an empty array, so callers must check before iterating.
		return null;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	public Object getSettings() {
		return null;
	}

	@Override
	public AllocationFilter getModel() {
		return null;
	}

	@Override
	public Listener getListener() {
		return null;
	}

	@Override
	public AllocationFilter getFilter() {
		return null;
	}

	@Override
	public AggregationLevel getStatistics() {
		return null;
	}

	@Override
	public Snapshot getSnapshot() {
		return null;
	}
	
	@Override
	public boolean isDefaultVisible() {
		return true;
	}
}
