package com.zendeno.frontend.views.common.base;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.data.HeapElement;
import com.zendeno.frontend.allocation.TreeRow;
import com.zendeno.frontend.ui.view.table.OwnerNode;
import com.zendeno.frontend.ui.view.table.RowFactory;
import com.zendeno.frontend.ui.view.table.RowSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

/**
 * The rows of a table of heap elements as a tree: the elements of getObjectMap that pass the
 * filter, largest first, each made a row by the last row factory that makes one; a row that can
 * be expanded shows its children below it.
 */
public abstract class ExpandableTreeModel implements RowSource {
    /** The top-level elements shown. */
    protected ArrayList<Object> rows = new ArrayList<>();
    private final OwnerNode owner;
    private final List<RowFactory<HeapElement>> rowFactories = new ArrayList<>();
    private List<TreeRow> topRows = new ArrayList<>();
    /**
     * The rows as the table shows them: each top row, followed depth-first by the rows under it
     * that are expanded. A table row index is an index into this list.
     */
    private final List<TreeRow> shown = new ArrayList<>();

    protected ExpandableTreeModel(OwnerNode owner) {
        this.owner = owner;
    }

    /**
     * The constructor does not build rows. A subclass calls this once getObjectMap and
     * createRowFactory can be used.
     */
    protected void initModel() {
        rebuildRows();
    }

    public OwnerNode getOwnerNode() {
        return owner;
    }

    protected abstract boolean isSelectable();

    protected abstract RowFactory<HeapElement> createRowFactory();

    protected void addRows(List<RowFactory<HeapElement>> rows) {
        // Here rows is the factory list passed in, not the rows field.
        rows.add(createRowFactory());
    }

    protected RowFactory<HeapElement> findRow(Class<?> type) {
        // Returns the first matching factory in the order the factories were added, or null.
        for (RowFactory<HeapElement> factory : rowFactories)
            if (type.isInstance(factory))
                return factory;
        return null;
    }

    protected void rebuildRows() {
        // The list is cleared first so that rebuilding does not add the factories twice.
        rowFactories.clear();
        addRows(rowFactories);
        reset();
    }

    /** Takes the rows again from getObjectMap. */
    public void reset() {
        // The keys are copied, because filterList removes in place and removing from keySet would
        // remove the entries from the map.
        rows = new ArrayList<>(filterList(new ArrayList<>(getObjectMap().keySet())));
        // The sort is stable: equal values keep the map's key order, and the largest come first.
        rows.sort(Comparator.comparingLong(this::getRowValue).reversed());
        topRows = createRows(rows, null);
        // The rows are new, so which rows are expanded depends on the state each new TreeRow
        // starts with.
        showRows();
    }

    private void showRows() {
        shown.clear();
        topRows.forEach(this::show);
    }

    private void show(TreeRow row) {
        shown.add(row);
        // Children appear only under an expanded row, directly after it.
        if (row.isExpanded())
            row.getChildren().forEach(this::show);
    }

    /** The rows of the elements, largest first. */
    public List<TreeRow> createRows(Collection<?> elements, TreeRow parent) {
        List<TreeRow> result = new ArrayList<>();
        elements.stream().sorted(Comparator.comparingLong(this::getRowValue).reversed()).forEach(element -> {
            // The factories are tried from the last one added to the first. The first row that is
            // not null wins, and an element that no factory accepts gets no row.
            for (int i = rowFactories.size() - 1; i >= 0; i--) {
                TreeRow row = rowFactories.get(i).createRow((HeapElement) element, parent);
                if (row != null) {
                    result.add(row);
                    // This return ends only the lambda for this element.
                    return;
                }
            }
        });
        return result;
    }

    /** Opens or closes the row if it can be expanded; returns whether it did. */
    public boolean toggle(int row) {
        // The index counts shown rows; an index out of range throws.
        TreeRow treeRow = shown.get(row);
        // A flat model never expands, whatever the row supports.
        if (isFlat() || !treeRow.isExpandable())
            return false;
        treeRow.setExpanded(!treeRow.isExpanded());
        // The shown list is rebuilt, so the indices of the rows below this one shift.
        showRows();
        return true;
    }

    public void configure(JTable table) {
        table.setRowSelectionAllowed(isSelectable());
    }

    @Override
    public int getRowCount() {
        return shown.size();
    }

    @Override
    public TreeRow getTreeRow(int row) {
        return shown.get(row);
    }

    /** The element of the row. */
    public Object getRow(int row) {
        return shown.get(row).getObject();
    }

    protected ArrayList<?> filterList(ArrayList<?> list) {
        // Every element must be a HeapElement, or the cast throws.
        list.removeIf(element -> !matchesFilter((HeapElement) element));
        return list;
    }

    /** The instance count or the size of the element, as the owner measures. */
    protected long getRowValue(Object element) {
        // Every element must be a HeapValue, or the cast throws.
        HeapValue value = (HeapValue) element;
        return isCountingInstances() ? value.getInstanceCount() : value.getShallowSize();
    }

    public boolean isCountingInstances() {
        return owner.isCountingInstances();
    }

    protected abstract boolean matchesFilter(HeapElement row);

    public abstract long getSizeOf(Object ownerAndRow);

    public abstract Map getObjectMap();

    protected abstract boolean isFlat();

    public abstract boolean isGroupedByPackage();

    public abstract int getPreferredWidth();

    public abstract int getPreferredHeight();
}
