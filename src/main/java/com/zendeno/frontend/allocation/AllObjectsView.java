/*
 * Shows every recorded object in a table tied to the profiler window. It reloads through the
 * window's SessionController, but only once a session is loaded. Its selected and visible objects
 * both come from the data filter. It builds tree row sources with package grouping on for the
 * filtered source and off for the unfiltered one. Its count asks the filter state how many of the
 * session's ObjectClass objects match.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.config.data.types.ObjectDataType;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.model.classes.ObjectClass;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.model.objects.ObjectTableModel;
import com.zendeno.frontend.model.objects.ObjectTableModelImpl;
import com.zendeno.frontend.ui.view.table.ColumnBuilder;
import com.zendeno.frontend.ui.view.table.RowSource;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewType;

import java.util.Set;

public class AllObjectsView extends ObjectView {

	public AllObjectsView(ViewContext context) {
		super(context);
		setViewType(ViewType.ALL_OBJECTS);
	}

	@Override
	public boolean isVisibleFor(String name) {
		// Visible only when the filter state holds something, the name is exactly "allObjects" and
		// the component is showing; an empty filter hides it for every name.
		return !getFilterState().isEmpty() && name.equals("allObjects") && isShowing(); //$NON-NLS-1$ 
	}

	@Override
	public void refresh() {
		super.refresh();
		setRefreshEnabled(true);
	}

	@Override
	protected void attachListener() {
		// Registers with the window's view registry only while showing; a hidden view is not
		// registered here.
		if (isShowing()) {
			((ProfilerWindow) getWindow()).getViewRegistry().register(this);
		}
	}

	@Override
	protected void reloadData() {
		final ProfilerWindow window = (ProfilerWindow) getWindow();
		final SessionController sessionController = window.getSessionController();
		// Without a loaded session the current data is left in place rather than cleared.
		if (!sessionController.isLoaded()) {
			return;
		}
		clearData();
		sessionController.loadData();
	}

	@Override
	public boolean isGroupable() {
		return false;
	}

	@Override
	protected Set<HeapAggregate> getSelectedObjects() {
		return getDataFilter().getObjects();
	}

	@Override
	protected Set<HeapAggregate> getVisibleObjects() {
		return getDataFilter().getObjects();
	}

	@Override
	protected ObjectTableModel createModel() {
		return new ObjectTableModelImpl((ProfilerWindow) getWindow());
	}

	protected AllocationTreeModel createUnfilteredModel() {
		return new AllocationTreeModel(this, false);
	}

	protected AllocationTreeModel createFilteredModel() {
		return new AllocationTreeModel(this, true);
	}

	@Override
	protected ObjectDataType getDataType() {
		return ObjectDataType.ALL_OBJECTS;
	}

	@Override
	protected LivenessType getRootFilter() {
		return null;
	}

	@Override
	public int getCount() {
		// Each call queries the session again, so the count follows the current session and filter
		// state.
		return getFilterState().countMatching(((ProfilerWindow) getWindow()).getSessionController().findObjects(new Class[] { ObjectClass.class }));
	}

	@Override
	protected ColumnBuilder createColumnBuilder() {
		return new AllocationColumnBuilder(this);
	}

	@Override
	protected RowSource getFilteredRowSource() {
		return createFilteredModel();
	}

	@Override
	protected RowSource getUnfilteredRowSource() {
		return createUnfilteredModel();
	}
}
