/*
 * Shows a frame with one tab per comparison pane and holds the snapshot list that new panes read
 * when they are built. setSnapshots must run before createComparison for a pane to offer those
 * snapshots, because the pane copies the list into its selectors once, in its constructor. showIn
 * centres the frame on its owner only while it is hidden; when it is already showing, showIn just
 * raises it.
 */
package com.zendeno.frontend.comparison.panel;

import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;

import java.awt.Window;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The window of the snapshot comparisons of the main window, one tab each, over the snapshots
 * chosen last.
 */
public class ComparisonContainer extends JFrame {
    private final ProfilerWindow window;
    private final JTabbedPane tabs = new JTabbedPane();
    private List<SnapshotEntry> snapshots = List.of();

    public ComparisonContainer(ProfilerWindow window) {
        super("Snapshot Comparisons");
        this.window = window;
        tabs.setName("comparisons");
        add(tabs);
        setSize(1000, 650);
    }

    public ProfilerWindow getWindow() {
        return window;
    }

    public List<SnapshotEntry> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(List<SnapshotEntry> snapshots) {
        this.snapshots = snapshots;
    }

    public ComparisonPane createComparison(Class<? extends ComparisonPane> type) {
        try {
            // Each pane type needs a public constructor that takes only the container; any
            // reflective failure is rethrown unchecked as IllegalStateException.
            return type.getConstructor(ComparisonContainer.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addComparison(ComparisonPane comparison) {
        tabs.addTab(comparison.getTitle(), comparison);
        tabs.setSelectedComponent(comparison);
    }

    public void updateLayout() {
        validate();
    }

    public void showIn(Window owner) {
        if (!isVisible())
            setLocationRelativeTo(owner);
        setVisible(true);
        toFront();
    }
}
