package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.core.comm.data.AllocationTreeData;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.DataType;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A comparison of the recorded allocations of two snapshots, of the objects of the classes and
 * liveness of its header (the filter applied with Enter): a tree of the differences, or which
 * snapshots hold no recorded allocations.
 */
public abstract class AllocationComparisonPane extends ComparisonPane {
    private final JTree differences = new JTree(new DefaultMutableTreeNode());

    protected AllocationComparisonPane(ComparisonContainer container) {
        super(container);
        // Enter in the class field and a new liveness both compare again, just as a new snapshot
        // choice does.
        getFilterSelector().addActionListener(e -> compare());
        getLivenessSelector().addActionListener(e -> compare());
        differences.setName("differences");
        differences.setRootVisible(false);
        add(new JScrollPane(differences));
    }

    @Override
    public void compare() {
        // Names of snapshots without allocations, or the messages of those that failed to open or
        // read.
        List<String> without = new ArrayList<>();
        Difference root = new Difference("");
        List<SnapshotEntry> selected = getSnapshotSelector().getSelected();
        // The index is 0 for the first snapshot and 1 for the second, which picks the value slots
        // that it adds to.
        for (int i = 0; i < selected.size(); i++) {
            try {
                SnapshotSession session = selected.get(i).open(0);
                try {
                    AllocationTreeData data = (AllocationTreeData) session.getData(DataType.HEAP_USAGE, null);
                    if (data.isEmpty())
                        without.add(selected.get(i).toString());
                    else
                        add(root, data.getAllocationTree((LivenessType) getLivenessSelector().getSelectedItem(), getFilterSelector().getFilter()), data.getNames(), i);
                } finally {
                    // Cancelled even when reading fails, so no session is left open.
                    session.cancel();
                }
            } catch (SnapshotException e) {
                // A failed snapshot is only named in the result line and adds nothing; the other
                // is still compared.
                without.add(e.getMessage());
            }
        }
        setResult(without.isEmpty() ? " " : "No recorded allocations in " + String.join(", ", without) + ".");
        ((DefaultTreeModel) differences.getModel()).setRoot(root.toNode());
        // The row count grows as rows expand, so this loop also reaches the rows that appear and
        // expands the whole tree.
        for (int row = 0; row < differences.getRowCount(); row++)
            differences.expandRow(row);
    }

    /**
     * Adds the allocation tree of the snapshot with the index (0 the first, 1 the second) to the
     * differences below the root; the names are those of the tree's ids.
     */
    protected abstract void add(Difference root, CallTree tree, Map<Integer, String> names, int index);

    /**
     * A method with the number and size of its allocations in both snapshots, and the methods
     * below it by name.
     */
    protected static class Difference {
        private final String name;
        // count and size in the first snapshot, then in the second
        private final long[] values = new long[4];
        private final Map<String, Difference> children = new LinkedHashMap<>();

        Difference(String name) {
            this.name = name;
        }

        protected Difference child(String name) {
            // Children keep the order in which they were first met, which becomes the order of the
            // tree rows.
            return children.computeIfAbsent(name, Difference::new);
        }

        /**
         * Index 0 fills slots 0 and 1, index 1 fills slots 2 and 3. Adding twice to one index
         * sums, so a method met more than once shows the total.
         */
        protected void add(long count, long size, int index) {
            values[2 * index] += count;
            values[2 * index + 1] += size;
        }

        DefaultMutableTreeNode toNode() {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
            for (Difference child : children.values())
                node.add(child.toNode());
            return node;
        }

        /**
         * Example: 3 and 5 give "+2 (3 → 5)"; 5 and 3 give "-2 (5 → 3)", the minus coming from the
         * number itself; equal values give "0".
         */
        private static String format(long first, long second) {
            return (second > first ? "+" : "") + (second - first) + " (" + first + " \u2192 " + second + ")";
        }

        @Override
        public String toString() {
            return name + ": " + format(values[0], values[2]) + " allocations, " + format(values[1], values[3]) + " bytes";
        }
    }
}
