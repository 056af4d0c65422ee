/*
 * Integration test for comparing two snapshots, recorded in child JVMs that keep 100 and 300 Kept
 * objects. It opens both in a ComparisonFrame, checks the count and size pairs under both value
 * types and both aggregation levels, and builds rows straight from a ComparisonDataSource as well.
 * The first action of the table's popup then opens an allocation call tree comparison, whose
 * warning dialog is dismissed before the tree's difference nodes are checked. Components are
 * looked up with MemoryViewsIT.find and MemoryViewsIT.dialog.
 */
package com.zendeno.frontend;

import com.zendeno.agent.java.JFalconRecorder;
import com.zendeno.agent.java.JvmtiRecordParameters;
import com.zendeno.frontend.comparison.ComparisonDataSource;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.ComparisonRow;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.comparison.table.ComparisonInput;
import com.zendeno.frontend.comparison.table.model.ValuePair;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import static com.zendeno.frontend.MemoryViewsIT.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotComparisonIT {
    @TempDir
    File dir;

    @Test
    void comparesTheObjectsOfTwoSnapshotsAndOpensTheFollowUps() throws Exception {
        // Each snapshot comes from its own child JVM and its own subdirectory.
        File few = record(Few.class);
        File many = record(Many.class);
        FrontendApplication.main(new String[0]);
        ComparisonFrame[] frame = new ComparisonFrame[1];
        EventQueue.invokeAndWait(() -> {
            ProfilerWindow window = FrontendIT.window();
            // The first item of the first menu is expected to be the compare entry.
            assertEquals("Compare Snapshots...", window.getJMenuBar().getMenu(0).getItem(0).getText());
            window.compareSnapshots(few, many);
            frame[0] = find(window.getComparisons(), ComparisonFrame.class, null);
            JTable table = find(frame[0], JTable.class, "comparison");
            // The row is located by its name in the first column rather than by index.
            int row = row(table, Kept.class.getName());
            assertPair(100, 300, table.getValueAt(row, 1));
            // The size per object comes from the first snapshot: a size of, say, 1,600 for 100
            // objects gives 16, so 4,800 is expected for the 300.
            long size = ((ValuePair) table.getValueAt(row, 2)).getFirst() / 100;
            assertPair(100 * size, 300 * size, table.getValueAt(row, 2));
            // Value type index 1 switches the first value column to sizes.
            find(frame[0], JComboBox.class, "valueType").setSelectedIndex(1);
            assertEquals("Size", table.getColumnName(1));
            assertPair(100 * size, 300 * size, table.getValueAt(row, 1));

            // At aggregation level 1 the package row is expected to carry exactly Kept's sizes.
            find(frame[0], JComboBox.class, "aggregationLevel").setSelectedIndex(1);
            assertPair(100 * size, 300 * size, table.getValueAt(row(table, "com.zendeno.frontend"), 1));
            find(frame[0], JComboBox.class, "aggregationLevel").setSelectedIndex(0);
            // Back at class level, the Kept row is selected because the call tree action below is
            // expected to be enabled with it.
            table.setRowSelectionInterval(row(table, Kept.class.getName()), row(table, Kept.class.getName()));

            // without an object scope, all objects are compared
            ComparisonInput input = new ComparisonInput();
            // Uses the same snapshots the frame has selected.
            input.setSnapshots(frame[0].getSnapshotSelector().getSelected());
            ComparisonDataSource source = new ComparisonDataSource(input, frame[0]);
            try {
                // Runnable cannot throw checked exceptions, so a failure is rethrown as an
                // AssertionError.
                source.refresh();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            assertTrue(source.buildRows(frame[0].getView()).stream().map(ComparisonRow::getName).anyMatch(Kept.class.getName()::equals));
        });
        // The first item of the table's popup menu holds the call tree action.
        Action callTree = ((JMenuItem) find(frame[0], JTable.class, "comparison").getComponentPopupMenu().getComponent(0)).getAction();
        assertTrue(callTree.isEnabled());
        // invokeLater because the action shows a "Data may not be comparable" dialog, which the
        // test thread finds and disposes.
        EventQueue.invokeLater(() -> callTree.actionPerformed(null));
        MemoryViewsIT.dialog("Data may not be comparable").dispose();
        EventQueue.invokeAndWait(() -> {
            JTabbedPane tabs = find(frame[0].getContainer(), JTabbedPane.class, "comparisons");
            // Index 1 is the pane that the action has just added.
            assertEquals("Allocation Call Tree", tabs.getTitleAt(1));
            ComparisonPane pane = (ComparisonPane) tabs.getComponentAt(1);
            // The new pane's filter is expected to be preset to the selected class.
            assertEquals(Kept.class.getName(), find(pane, javax.swing.JTextField.class, "filter").getText());
            // every 10th Kept that keepAndSave allocated, below the main methods
            TreeModel differences = find(pane, JTree.class, "differences").getModel();
            Object fewMain = differences.getChild(differences.getRoot(), 0);
            // Node text begins "name: difference (before → after) allocations", so -10 is 0 minus
            // 10; splitting at ", " keeps that first part.
            assertEquals(Few.class.getName() + ": -10 (10 \u2192 0) allocations", fewMain.toString().split(", ")[0]);
            assertEquals(SnapshotComparisonIT.class.getName() + ": -10 (10 \u2192 0) allocations", differences.getChild(fewMain, 0).toString().split(", ")[0]);
            Object manyMain = differences.getChild(differences.getRoot(), 1);
            assertEquals(Many.class.getName() + ": +30 (0 \u2192 30) allocations", manyMain.toString().split(", ")[0]);
            // The result label is expected to hold a single space.
            assertEquals(" ", find(pane, JLabel.class, "result").getText());
            frame[0].getContainer().dispose();
            frame[0].getWindow().dispose();
        });
        // the window saves the settings once it has closed
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Subdirectory named by the main class's simple name, so the two recordings do not share
     * files; the filter covers this test class, where keepAndSave allocates.
     */
    File record(Class<?> main) throws Exception {
        File directory = new File(dir, main.getSimpleName());
        directory.mkdir();
        return Snapshots.record(directory, main.getName(), "recordCallTree=true\ninclusiveFilters=" + SnapshotComparisonIT.class.getName() + "\n");
    }

    /**
     * Linear search on the first column; returns the first match and fails naming the row when
     * there is none.
     */
    static int row(JTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++)
            if (table.getValueAt(row, 0).equals(name))
                return row;
        throw new AssertionError("no row " + name);
    }

    /**
     * Checks both values and their difference second minus first, e.g. 100 and 300 give 200.
     */
    static void assertPair(long first, long second, Object value) {
        ValuePair pair = (ValuePair) value;
        assertEquals(List.of(first, second, second - first), List.of(pair.getFirst(), pair.getSecond(), pair.getDifference()));
    }

    public static class Kept {
        long value;
    }

    /**
     * Static list so the Kept objects stay reachable while the recording takes its snapshot.
     */
    static final List<Kept> KEPT = new ArrayList<>();

    /**
     * Adds count objects, starts a JVMTI recording with -1 and the name "objects", then sleeps a
     * minute to keep the process and its objects alive while the agent records and saves.
     */
    static void keepAndSave(int count) throws Exception {
        for (int i = 0; i < count; i++)
            KEPT.add(new Kept());
        JvmtiRecordParameters parameters = new JvmtiRecordParameters();
        parameters.setRecordingTime(1);
        JFalconRecorder.recordJvmti(-1, "objects", parameters);
        Thread.sleep(60000);
    }

    public static class Few {
        public static void main(String[] args) throws Exception {
            keepAndSave(100);
        }
    }

    public static class Many {
        public static void main(String[] args) throws Exception {
            keepAndSave(300);
        }
    }
}
