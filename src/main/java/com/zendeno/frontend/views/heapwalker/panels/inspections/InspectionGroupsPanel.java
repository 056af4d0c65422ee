/*
 * Shows a table above the heap walker's tabs, with one row per group, when the current object set
 * is a grouping inspection's result or one of that result's groups; otherwise the panel hides
 * itself. objectSetChanged rebuilds the columns and one HeapGroup row per group from the shallow
 * sizes of the group's objects, and highlights the current group. Picking a row replaces the
 * current group in the history with the picked one, so moving between groups does not stack them.
 * The updating flag keeps the programmatic selection made during a rebuild from being taken as a
 * pick.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.selection.sets.InspectionObjectSet;
import com.zendeno.core.heap.selection.sets.ObjectSet;
import com.zendeno.frontend.common.table.columns.ColumnType;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.heapwalker.panels.aggregates.AggregatesPanel;
import com.zendeno.frontend.views.heapwalker.steps.InspectionStep;
import com.zendeno.frontend.views.shared.table.columns.HeapColumn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The groups of a grouping inspection's result at the top of the heap walker: selecting one makes
 * its objects the next object set.
 */
public class InspectionGroupsPanel extends JPanel {
    private final HeapWalker heapWalker;
    private final AggregatesPanel aggregates;
    private final List<HeapColumn> columns = new ArrayList<>();
    private List<InspectionObjectSet.Group> groups = List.of();
    private final List<HeapAggregate> rows = new ArrayList<>();
    private InspectionStep step;
    private boolean updating;
    private final AbstractTableModel tableModel = AggregatesPanel.tableModel(columns, () -> rows);
    private final JTable table = new JTable(tableModel);

    public InspectionGroupsPanel(HeapWalker heapWalker, AggregatesPanel aggregates) {
        super(new BorderLayout());
        this.heapWalker = heapWalker;
        this.aggregates = aggregates;
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events and the clearing of the selection (row -1) are ignored, as is any
            // change made while the table is rebuilt.
            if (!updating && !e.getValueIsAdjusting() && table.getSelectedRow() >= 0)
                showGroup(groups.get(table.getSelectedRow()));
        });
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(400, 150));
        add(scrollPane);
    }

    /**
     * Shows the groups of the current object set's inspection, if it groups its objects.
     */
    public void objectSetChanged() {
        ObjectSet set = heapWalker.getObjectSet();
        HeapSnapshot snapshot = heapWalker.getModel().getSnapshot();
        // When a group is current, the groups listed are those of its parent result, so the
        // sibling groups stay listed.
        InspectionObjectSet.Group current = set instanceof InspectionObjectSet.Group ? (InspectionObjectSet.Group) set : null;
        ObjectSet result = current != null ? set.getParent() : set;
        groups = result instanceof InspectionObjectSet && ((InspectionObjectSet) result).getGroups(snapshot) != null
                ? ((InspectionObjectSet) result).getGroups(snapshot) : List.of();
        setVisible(!groups.isEmpty());
        if (groups.isEmpty())
            return;
        // The step that pushed the result decides the column labels. The result is in the history
        // because it was pushed before any of its groups.
        step = (InspectionStep) heapWalker.getStep(result);
        updating = true;
        columns.clear();
        columns.add(aggregates.column("Group", ColumnType.TEXT, e -> ((HeapAggregate) e).getClassName(null)));
        // Instance based types count instances and the others count objects. The size column is
        // added only for types that have one, which gives two or three columns.
        columns.add(aggregates.column(step.getType().isInstanceBased() ? "Instance Count" : "Object Count", ColumnType.COUNT, e -> ((HeapAggregate) e).getInstanceCount()));
        if (step.getType().hasSizeColumn())
            columns.add(aggregates.column("Shallow Size", ColumnType.SIZE, e -> ((HeapAggregate) e).getShallowSize()));
        rows.clear();
        for (InspectionObjectSet.Group group : groups) {
            HeapGroup row = new HeapGroup(group.getName());
            for (int i : group.getObjects(snapshot))
                row.addInstance(snapshot.getShallowSize(i));
            rows.add(row);
        }
        tableModel.fireTableStructureChanged();
        for (int i = 0; i < columns.size(); i++)
            columns.get(i).configure(table.getColumnModel().getColumn(i));
        // Highlights the current group while updating is true, so the listener does not push it
        // again.
        if (current != null)
            table.setRowSelectionInterval(groups.indexOf(current), groups.indexOf(current));
        updating = false;
    }

    /**
     * Makes the group's objects the current object set, in place of another group.
     */
    private void showGroup(InspectionObjectSet.Group group) {
        // With history [..., R, A] for result R and group A, picking B pops A and pushes B, which
        // gives [..., R, B].
        if (heapWalker.getObjectSet() instanceof InspectionObjectSet.Group)
            heapWalker.back();
        heapWalker.showObjectSet(group, new InspectionStep(step.getType(), group.getName(), heapWalker.getModel()));
    }
}
