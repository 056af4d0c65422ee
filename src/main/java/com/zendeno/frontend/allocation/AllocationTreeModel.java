/*
 * Tree model behind the allocation views, either flat or grouped by package. updateObjects stores
 * the object set and its total. getObjectMap fills objectSizes from that set on demand, as package
 * HeapGroups when grouping is on, and sizes and path lookups go through that map. getTotalSize
 * caches a sum over the current rows; reset() and filterList mark it stale with -1. A row path
 * resolves by finding its first entry in the map and each later entry among the previous group's
 * children.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.tree.RowPathUtils;
import com.jidesoft.grid.ExpandableRow;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapElement;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.view.table.OwnerNode;
import com.zendeno.frontend.ui.view.table.RowFactory;
import com.zendeno.frontend.ui.view.table.RowPath;
import com.zendeno.frontend.views.allocation.rows.ObjectRow;
import com.zendeno.frontend.views.allocation.rows.PackageRow;
import com.zendeno.frontend.views.common.base.ExpandableTreeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllocationTreeModel extends ExpandableTreeModel {
	/**
	 * Keys and values are the same aggregate, so the map is a lookup from a row object to its
	 * stored aggregate. It stays empty until getObjectMap or getTotalSize fills it.
	 */
	private Map<HeapAggregate, HeapAggregate> objectSizes = new HashMap<HeapAggregate, HeapAggregate>();
	/**
	 * -1 marks the total as stale; any value of 0 or more is a cached sum.
	 */
	private long totalSize = -1;
	protected Set<HeapAggregate> objects;
	private boolean groupByPackage;

	public AllocationTreeModel(ObjectView<?> view, boolean groupByPackage) {
		super(view);
		this.groupByPackage = groupByPackage;
		initModel();
	}

	@Override
	protected boolean isSelectable() {
		return false;
	}

	public ObjectView<?> getOwner() {
		return (ObjectView<?>) super.getOwnerNode();
	}

	@Override
	protected RowFactory<HeapElement> createRowFactory() {
		return new ObjectRow(this);
	}

	@Override
	protected void addRows(List<RowFactory<HeapElement>> rows) {
		super.addRows(rows);
		// A PackageRow factory is added only when the owner groups by package; updateGroupingRow
		// rebuilds the rows when this no longer matches.
		if (getOwner().shouldGroupByPackage()) {
			rows.add(new PackageRow(this));
		}
	}

	@Override
	public void reset() {
		// -1, so the total is computed again for the rows after the reset.
		totalSize = -1;
		super.reset();
	}

	@Override
	public int getPreferredWidth() {
		return 300;
	}

	@Override
	public int getPreferredHeight() {
		return 400;
	}

	public HeapAggregate getObjectAt(int row) {
		return (HeapAggregate) getRow(row);
	}

	@Override
	protected boolean isFlat() {
		return !groupByPackage;
	}

	@Override
	public boolean isGroupedByPackage() {
		return groupByPackage;
	}

	protected HeapAggregate findObject(RowPath p) {
		ExpandableRow[] elements = RowPathUtils.resolve(p).getRows();
		HeapAggregate o = (HeapAggregate) getObjectMap().get(((TreeRow) elements[0]).getObject());
		if (o == null) {
			return null;
		}
		if (elements.length == 1) {
			return o;
		}
		return findChildObject(o, elements, 1);
	}

	private HeapAggregate findChildObject(HeapAggregate o, ExpandableRow[] elements, int idx) {
		// Only groups have children, so a path that goes past a plain aggregate resolves to null.
		if (!(o instanceof HeapGroup)) {
			return null;
		}
		HeapGroup group = (HeapGroup) o;
		HeapAggregate object = ((TreeRow) elements[idx]).getObject();

		for (HeapAggregate child : group.getChildren()) {
			if (child.equals(object)) {
				// Later path entries are looked up among the children of the child.
				return idx == elements.length - 1 ? child : findChildObject(child, elements, idx + 1);
			}
		}
		return null;
	}

	public synchronized void updateObjects(boolean storePackageInfo, Set<HeapAggregate> objects, Set<HeapAggregate> visibleObjects) {
		// Clearing the map makes the next getObjectMap call refill it from the new set.
		objectSizes.clear();
		this.objects = objects;
		if (objects != null) {
			long total = 0;
			for (HeapAggregate object : this.objects) {
				total += getRowValue(object);
			}
			totalSize = total;
		} else {
			// 0 rather than -1, so getTotalSize returns 0 without summing rows until the cache is
			// marked stale again.
			totalSize = 0L;
		}
	}

	public void updateGroupingRow() {
		boolean hasPackageRow = findRow(PackageRow.class) != null;
		// The XOR is true when the wanted grouping and the existing PackageRow disagree, for
		// example grouping on with no PackageRow found. Rows are rebuilt only on such a change.
		if (getOwner().shouldGroupByPackage() ^ hasPackageRow) {
			rebuildRows();
		}
	}

	@Override
	protected boolean matchesFilter(HeapElement row) {
		String className = ((HeapAggregate) row).getClassName(((ProfilerWindow) getOwner().getWindow()).getHeapSettings().getResolver());
		// Returns true for unresolved classes and for names the data filter shows.
		return className.startsWith("<unknown") || getOwner().getDataFilter().isVisibleFor(className);
	}

	@Override
	public long getSizeOf(Object ownerAndRow) {
		HeapAggregate aggregate = (HeapAggregate) getObjectMap().get(ownerAndRow);
		return getSafeSize(aggregate);
	}

	public long getSize(HeapAggregate aggregate) {
		return isCountingInstances() ? aggregate.getInstanceCount() : aggregate.getShallowSize();
	}

	protected long getSafeSize(HeapAggregate object) {
		return object == null ? 0 : getSize(object);
	}

	protected void fillMap(Set<HeapAggregate> objects, Map<HeapAggregate, HeapAggregate> sizes) {
		if (objects == null) {
			return;
		}
		// With package grouping, the map holds the package groups from HeapGroup.filter instead of
		// the raw objects.
		Collection<HeapAggregate> input = groupByPackage ? (Collection<HeapAggregate>) HeapGroup.filter(objects, AggregationLevel.PACKAGE, ((ProfilerWindow) getOwner().getWindow()).getHeapSettings().getResolver(),
				getOwner()) : objects;
		for (HeapAggregate object : input) {
			sizes.put(object, object);
		}
	}

	public Map getObjectMap() {
		// An empty map is refilled on every call, so an empty object set runs fillMap each time.
		if (objectSizes.isEmpty()) {
			fillMap(objects, objectSizes);
		}
		return objectSizes;
	}

	@Override
	protected ArrayList<?> filterList(ArrayList<?> list) {
		// Filtering changes the rows, so the cached total over the rows is marked stale.
		totalSize = -1;
		return super.filterList(list);
	}

	public long getTotalSize() {
		if (totalSize < 0) {
			if (objectSizes.isEmpty()) {
				fillMap(objects, objectSizes);
			}
			totalSize = sumSizes(objectSizes);
		}
		return totalSize;
	}

	protected long sumSizes(Map<HeapAggregate, HeapAggregate> sizes) {
		long total = 0;
		// Sums only over the current rows: objects filtered out of the rows don't count, and rows
		// missing from the map add nothing.
		for (HeapAggregate object : (ArrayList<HeapAggregate>) (ArrayList) rows) {
			HeapAggregate aggregate = sizes.get(object);
			if (aggregate != null) {
				total += getRowValue(aggregate);
			}
		}
		return total;
	}

	@Override
	public OwnerNode getOwnerNode() {
		return getOwner();
	}
}
