package com.zendeno.frontend.ui.base.tree;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.agent.probe.events.ProbeEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The model of a tree table of probe events: its nodes, as the owner makes rows of them, and its
 * columns, the first one the description, of which the optional ones can be hidden.
 */
public abstract class BaseTreeModel extends TreeTableModel<TreeTableRow> implements SpanModel {
    private final TreeTablePanel panel;
    /**
     * All columns in order. updateColumns derives visibleColumns from this list and hiddenColumns.
     */
    private final List<TreeTableColumn<ProbeEvent>> columns = new ArrayList<>();
    private final List<TreeTableColumn<ProbeEvent>> visibleColumns = new ArrayList<>();
    private final Set<TreeTableColumn<?>> optionalColumns = new HashSet<>();
    /**
     * Neither set is cleared by initColumns.
     */
    private final Set<TreeTableColumn<?>> hiddenColumns = new HashSet<>();

    protected BaseTreeModel(TreeTablePanel panel) {
        this.panel = panel;
    }

    public TreeTablePanel getTreeTablePanel() {
        return panel;
    }

    public TreeTableOwner getOwner() {
        return panel;
    }

    protected void initColumns() {
        columns.clear();
        // Subclasses call super.addColumns first so Description stays column 0, which getValueAt
        // uses for the root's text.
        addColumns(columns);
        updateColumns();
    }

    protected void addColumns(List<TreeTableColumn<ProbeEvent>> list) {
        list.add(new TreeTableColumn<ProbeEvent>("Description") {
            public Object getValue(ProbeEvent event) {
                return event.getDescriptor() == null ? "" : event.getDescriptor().getText();
            }
        });
    }

    /** The column can be hidden. */
    protected <C extends TreeTableColumn<?>> C markOptional(C column) {
        optionalColumns.add(column);
        return column;
    }

    public List<TreeTableColumn<ProbeEvent>> getColumns() {
        return columns;
    }

    public boolean isOptional(TreeTableColumn<?> column) {
        return optionalColumns.contains(column);
    }

    public boolean isVisible(TreeTableColumn<?> column) {
        return !hiddenColumns.contains(column);
    }

    public void setVisible(TreeTableColumn<?> column, boolean visible) {
        if (visible)
            hiddenColumns.remove(column);
        else
            hiddenColumns.add(column);
        updateColumns();
    }

    private void updateColumns() {
        visibleColumns.clear();
        for (TreeTableColumn<ProbeEvent> column : columns) {
            if (isVisible(column))
                visibleColumns.add(column);
        }
        // Structure change, so the table rebuilds its headers.
        fireTableStructureChanged();
    }

    /** Whether the rows are below a root row. */
    protected boolean hasRootNode() {
        return true;
    }

    protected boolean hasSpannedCells() {
        return false;
    }

    public CellSpan getCellSpanAt(int row, int column) {
        return null;
    }

    public boolean isCellSpanOn() {
        return hasSpannedCells();
    }

    /** @return the node that is shown for the node, null for none */
    protected Object filterNode(Object node) {
        return node;
    }

    /** The value that the columns show of a node. */
    protected Object nodeToValue(Object node) {
        return node;
    }

    /**
     * Shows the nodes that the filter lets through, sorted by the default sort column; if cap is
     * not negative, only the cap nodes that sort last by it (first when it sorts descending).
     */
    public void load(List<?> nodes, int cap) {
        List<Object> shown = new ArrayList<>();
        for (Object node : nodes) {
            Object filtered = filterNode(node);
            if (filtered != null)
                shown.add(filtered);
        }
        boolean descending = false;
        // With several default sort columns, the last one decides the order and the descending
        // flag. The earlier ones stay as tie-breakers, since List.sort is stable.
        for (TreeTableColumn<ProbeEvent> column : columns) {
            if (column.isDefaultSortColumn()) {
                // Nulls come first, or last once the order is reversed. Column values must be
                // Comparable.
                Comparator<Object> order = Comparator.comparing(node -> (Comparable) column.getValue((ProbeEvent) nodeToValue(node)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
                descending = column.isSortDescending();
                shown.sort(descending ? order.reversed() : order);
            }
        }
        // A negative cap keeps all. Cap 2 of 5 keeps the last 2 when ascending and the first 2
        // when descending, so the same nodes survive either way.
        if (cap >= 0 && shown.size() > cap)
            shown = new ArrayList<>(descending ? shown.subList(0, cap) : shown.subList(shown.size() - cap, shown.size()));
        List<TreeTableRow> rows = new ArrayList<>();
        for (Object node : shown)
            rows.add((TreeTableRow) panel.createRow(node, this));
        if (hasRootNode()) {
            // The root has a null node, which getValueAt shows as "All (n)".
            TreeTableRow root = new TreeTableRow(null);
            rows.forEach(root::addChild);
            rows = List.of(root);
        }
        setOriginalRows(rows);
    }

    /** The node of a row, null for the root. */
    public Object getNodeAt(int row) {
        return ((TreeTableRow) getRowAt(row)).getNode();
    }

    public int getColumnCount() {
        return visibleColumns.size();
    }

    @Override
    public String getColumnName(int column) {
        return visibleColumns.get(column).getName();
    }

    public Object getValueAt(int row, int column) {
        Object node = getNodeAt(row);
        if (node == null)
            return column == 0 ? "All (" + getRowAt(row).getChildren().size() + ")" : "";
        // Indexes visibleColumns, so hiding a column shifts the later ones left.
        return visibleColumns.get(column).getText((ProbeEvent) nodeToValue(node));
    }
}
