/*
 * Lays out a comparison: the two snapshot boxes on top, the class filter and liveness chooser
 * below them, and a one-line result label at the bottom; subclasses add their own view and
 * implement compare. The snapshot selector calls compare when either box changes, while the filter
 * and liveness controls only notify listeners that subclasses attach. The snapshots are read from
 * the container once, at construction, so later changes to the container's list don't reach
 * existing panes.
 */
package com.zendeno.frontend.comparison.panel.panes;

import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A comparison of two snapshots, chosen in its header with the classes (filter) and the liveness
 * of the objects whose recorded allocations it compares.
 */
public abstract class ComparisonPane extends JPanel {
    private final ComparisonContainer container;
    private final SnapshotSelector snapshotSelector;
    private final FilterSelector filterSelector = new FilterSelector();
    private final LivenessChooser livenessSelector = new LivenessChooser();
    /**
     * Starts as a single space rather than empty text, so the label keeps a line's height before
     * the first result.
     */
    private final JLabel result = new JLabel(" ");
    /**
     * Protected so subclasses can add their own controls after the filter and liveness chooser.
     */
    protected final JPanel header = new JPanel(new FlowLayout(FlowLayout.LEADING));

    protected ComparisonPane(ComparisonContainer container) {
        super(new BorderLayout());
        this.container = container;
        // The selector only stores the callback here; compare runs later, when a selection
        // changes, after the subclass has finished its construction.
        snapshotSelector = new SnapshotSelector(container.getSnapshots(), this::compare);
        header.add(filterSelector);
        header.add(livenessSelector);
        JPanel top = new JPanel(new GridLayout(2, 1));
        top.add(snapshotSelector);
        top.add(header);
        add(top, BorderLayout.NORTH);
        result.setName("result");
        add(result, BorderLayout.SOUTH);
    }

    public abstract String getTitle();

    public ComparisonContainer getContainer() {
        return container;
    }

    protected void setResult(String text) {
        result.setText(text);
    }

    public abstract void compare();

    public SnapshotSelector getSnapshotSelector() {
        return snapshotSelector;
    }

    public FilterSelector getFilterSelector() {
        return filterSelector;
    }

    public LivenessChooser getLivenessSelector() {
        return livenessSelector;
    }

    /** The first and the second snapshot of a comparison; a new choice compares again. */
    public static class SnapshotSelector extends JPanel {
        private final JComboBox<SnapshotEntry> first;
        private final JComboBox<SnapshotEntry> second;
        private final Runnable onChange;
        /**
         * Set while select changes both boxes, so their action events don't each run a comparison.
         */
        private boolean selecting;

        SnapshotSelector(List<SnapshotEntry> snapshots, Runnable onChange) {
            super(new FlowLayout(FlowLayout.LEADING, 4, 0));
            this.onChange = onChange;
            // Each box gets its own model, so the first and the second choice are independent.
            first = new JComboBox<>(snapshots.toArray(new SnapshotEntry[0]));
            second = new JComboBox<>(snapshots.toArray(new SnapshotEntry[0]));
            add(new JLabel("Compare"));
            add(first);
            add(new JLabel("with"));
            add(second);
            for (JComboBox<SnapshotEntry> box : List.of(first, second)) {
                box.addActionListener(e -> {
                    if (!selecting)
                        onChange.run();
                });
            }
        }

        public void select(SnapshotEntry firstEntry, SnapshotEntry secondEntry) {
            selecting = true;
            first.setSelectedItem(firstEntry);
            second.setSelectedItem(secondEntry);
            selecting = false;
            // A select call therefore runs exactly one comparison, even when both boxes changed.
            onChange.run();
        }

        public List<SnapshotEntry> getSelected() {
            // The first snapshot is index 0 and the second is index 1. List.of rejects nulls, so
            // this throws NullPointerException when either box has no selection, as happens with
            // an empty snapshot list.
            return List.of((SnapshotEntry) first.getSelectedItem(), (SnapshotEntry) second.getSelectedItem());
        }
    }

    /** The classes that a comparison compares, by name; "pkg.*" for a package. */
    public static class FilterSelector extends JPanel {
        private final JTextField field = new JTextField(20);

        FilterSelector() {
            super(new FlowLayout(FlowLayout.LEADING, 4, 0));
            field.setName("filter");
            add(new JLabel("Classes:"));
            add(field);
        }

        public void setFilter(String filter) {
            field.setText(filter);
        }

        public String getFilter() {
            return field.getText();
        }

        /** The listener hears Enter in the field. */
        public void addActionListener(ActionListener listener) {
            // The field fires only on Enter; typing alone notifies no listener.
            field.addActionListener(listener);
        }

    }

    /**
     * Offers every LivenessType constant in declaration order, with the first one selected at the
     * start.
     */
    public static class LivenessChooser extends JComboBox<LivenessType> {
        LivenessChooser() {
            super(LivenessType.values());
        }

        public void setLivenessType(LivenessType type) {
            setSelectedItem(type);
        }
    }
}
