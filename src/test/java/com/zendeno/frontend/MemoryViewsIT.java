/*
 * Drives the All Objects view of the GUI on a snapshot recorded once for all tests. open starts
 * the GUI on that snapshot and finds the view on the event dispatch thread. Each test then works
 * the view's table, filter, grouping and reload, or the allocation options dialog, or the array
 * warning, and disposes its window. settingsSaved then drains the event queue. The static helpers
 * read table rows by name, join label texts, find components and wait for a dialog.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.LinkLabel;
import com.zendeno.frontend.allocation.AllObjectsView;
import com.zendeno.frontend.allocation.ArrayAllocationWarning;
import com.zendeno.frontend.allocation.RecordingOptionsLabel;
import com.zendeno.testing.Snapshots;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryViewsIT {
    /**
     * Static, so the snapshot recorded in record() serves every test.
     */
    @TempDir
    static File dir;
    static File snapshot;

    @BeforeAll
    static void record() throws Exception {
        snapshot = Snapshots.record(dir, "com.zendeno.testing.AgentIT$Recording", "recordCallTree=true\n");
    }

    @AfterEach
    void settingsSaved() throws Exception {
        EventQueue.invokeAndWait(() -> { });
    }

    static AllObjectsView open() throws Exception {
        FrontendApplication.main(new String[] {snapshot.getPath()});
        // A one-element array, because the lambda can't assign to a local variable.
        AllObjectsView[] view = new AllObjectsView[1];
        EventQueue.invokeAndWait(() -> view[0] = find(FrontendIT.window(), AllObjectsView.class, "All Objects"));
        return view[0];
    }

    @Test
    void allObjectsListsTheHistogramFlatAndByPackageAndReloads() throws Exception {
        AllObjectsView view = open();
        EventQueue.invokeAndWait(() -> {
            JTable table = find(view, JTable.class, "objects");
            Object[] string = rows(table).get("java.lang.String");
            assertTrue((Long) string[1] > 0 && (Long) string[2] > 0);
            assertTrue(rows(table).containsKey("byte[ ]"));
            assertTrue(find(view, JLabel.class, "total").getText().contains("; heap used: "));

            JTextField filter = find(view, JTextField.class, "filter");
            filter.setText("java.util.");
            // postActionEvent fires the field's action as Enter would and applies the filter.
            // Clearing the filter the same way below restores the full list before grouping.
            filter.postActionEvent();
            assertTrue(rows(table).containsKey("java.util.HashMap"));
            assertTrue(rows(table).keySet().stream().allMatch(name -> name.contains("java.util.")));
            filter.setText("");
            filter.postActionEvent();

            find(view, AbstractButton.class, "groupByPackage").doClick();
            Object[] javaLang = rows(table).get("java.lang");
            // Strictly more than String alone, so java.lang must hold further classes.
            assertTrue((Long) javaLang[1] > (Long) string[1]);
            int row = 0;
            // The raw cell still carries the expand marker, so the row is matched by its ending.
            while (!table.getValueAt(row, 0).toString().endsWith(" java.lang"))
                row++;
            Rectangle cell = table.getCellRect(row, 0, true);
            // A single click inside the package's cell expands it.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 1, false));
            // rows() strips only the leading marker, so the child row keeps its four-space indent
            // in the key.
            assertEquals("    java.lang.String", rows(table).keySet().stream().filter(name -> name.endsWith("java.lang.String")).findFirst().orElse(null));

            find(view, AbstractButton.class, "reload").doClick();
            // The package grouping survives the reload.
            assertTrue(rows(table).containsKey("java.lang"));
            FrontendIT.window().dispose();
        });
    }

    @Test
    void changeRateAppliesTheRecordingOptions() throws Exception {
        AllObjectsView view = open();
        RecordingOptionsLabel[] label = new RecordingOptionsLabel[1];
        EventQueue.invokeAndWait(() -> label[0] = find(view, RecordingOptionsLabel.class, null));
        LinkLabel change = find(label[0], LinkLabel.class, RecordingOptionsLabel.CHANGE_LABEL_NAME);
        // invokeLater leaves this thread free to poll for the dialog while the click is handled.
        // The dialog is then driven in its own invokeAndWait.
        EventQueue.invokeLater(() -> change.dispatchEvent(new MouseEvent(change, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        JDialog dialog = dialog("AllocationOptionsPanel");
        EventQueue.invokeAndWait(() -> {
            find(dialog, JSpinner.class, "rate").setValue(5);
            find(dialog, AbstractButton.class, "Close").doClick();
        });
        EventQueue.invokeAndWait(() -> {
            assertEquals(5, view.getProfilerWindow().getSessionConf().getAllocationOptions().getRate());
            assertTrue(texts(label[0]).contains("to record every 5th allocation"));
            view.getProfilerWindow().dispose();
        });
    }

    @Test
    void theArrayWarningShowsWithoutRecordedArrays() throws Exception {
        AllObjectsView view = open();
        EventQueue.invokeAndWait(() -> {
            assertFalse(find(view, ArrayAllocationWarning.class, null).isVisible());
            // This window is built only from the settings, with no snapshot opened in it, so it
            // has no recorded arrays and its warning shows.
            ProfilerWindow empty = new ProfilerWindow(FrontendSettings.load());
            ArrayAllocationWarning warning = new ArrayAllocationWarning();
            warning.updateWarnings(empty);
            assertTrue(warning.isVisible());
            assertTrue(texts(warning).startsWith("No array allocations are recorded."));
            empty.dispose();
            view.getProfilerWindow().dispose();
        });
    }

    /** The rows of a table by name, without the tree's indent and markers. */
    static Map<String, Object[]> rows(JTable table) {
        Map<String, Object[]> rows = new LinkedHashMap<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            Object[] values = new Object[table.getColumnCount()];
            for (int column = 0; column < values.length; column++)
                values[column] = table.getValueAt(row, column);
            // Only a marker at the very start, with its space, is removed. A later row with the
            // same name replaces the earlier one, and LinkedHashMap keeps the table's order.
            rows.put(values[0].toString().replaceAll("^[\u25b6\u25bc] ", ""), values);
        }
        return rows;
    }

    static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        // Only direct JLabel children are read, each text followed by a space; labels nested
        // deeper are not included.
        for (Component component : container.getComponents())
            if (component instanceof JLabel)
                texts.append(((JLabel) component).getText()).append(' ');
        return texts.toString();
    }

    /** The first component of the type (with the name, if not null) below the container. */
    static <T extends Component> T find(Container container, Class<T> type, String name) {
        // Delegates the search to MethodStatisticsIT.find with a predicate on the component's
        // name.
        return MethodStatisticsIT.find(container, type, component -> name == null || name.equals(component.getName()));
    }

    /** Waits for the shown dialog with the name or title. */
    static JDialog dialog(String name) throws Exception {
        // Polls every window up to 100 times, 100 ms apart, for about ten seconds, looking for a
        // showing JDialog whose component name or title matches.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && (name.equals(window.getName()) || name.equals(((JDialog) window).getTitle())))
                    return (JDialog) window;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + name);
    }
}
