/*
 * Integration tests for the thread and probe views, all sharing one window opened in @BeforeAll on
 * a snapshot recorded once from ViewsApp, and disposed in @AfterAll. The view helper selects a
 * group tab and a view tab on the event thread, then drains the event queue three times so work
 * started by that selection is done before checks run. The monitor cases change filters and
 * thresholds and reset them, since later cases see the same window. The live case attaches to a
 * ViewsApp.Live child and records JDBC events. Its finally block reopens the snapshot before
 * closing the child, because the other cases expect the snapshot's data.
 */
package com.zendeno.frontend;

import com.zendeno.agent.java.Base64;
import com.zendeno.app.export.ExportFormat;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.frontend.j.f.c.actions.ShowInMonitorHistoryAction;
import com.zendeno.frontend.j.f.d.monitors.AbstractContentionsView;
import com.zendeno.frontend.j.f.d.monitors.MonitorFilter;
import com.zendeno.frontend.probeevents.ProbeEventCountPanel;
import com.zendeno.frontend.probeevents.ProbeEventsPanel;
import com.zendeno.frontend.probeevents.SecondaryProbeEventRow;
import com.zendeno.frontend.settings.session.RecordingSettingsPage;
import com.zendeno.frontend.ui.base.tree.TreeTablePanel;
import com.zendeno.frontend.ui.views.table.AbstractTableView;
import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The thread views and the probe views of the window, opened from the GUI's start on a snapshot
 * that the agent recorded of ViewsApp, and the probe views of a live session.
 */
class ThreadAndProbeViewsIT {
    @TempDir
    static File dir;
    /**
     * Set on the event thread in open and then read by every case.
     */
    static ProfilerWindow window;
    static File snapshot;

    @BeforeAll
    static void open() throws Exception {
        // Runs ViewsApp in a child JVM with the agent and keeps the saved snapshot for reopening
        // after the live case.
        snapshot = ViewsApp.record(dir);
        FrontendApplication.main(new String[] {snapshot.getPath()});
        EventQueue.invokeAndWait(() -> window = FrontendIT.window());
    }

    @AfterAll
    static void close() throws Exception {
        EventQueue.invokeAndWait(() -> window.dispose());
        // the settings are saved once the window has closed
        EventQueue.invokeAndWait(() -> { });
    }

    /** Shows the view, and waits until the event queue has handled what that started. */
    private static <T> T view(String group, String title) throws Exception {
        Object[] view = new Object[1];
        EventQueue.invokeAndWait(() -> {
            // Assumes the content pane's first component holds the groups, and each group's first
            // component holds its views.
            JTabbedPane groups = (JTabbedPane) window.getContentPane().getComponent(0);
            groups.setSelectedIndex(groups.indexOfTab(group));
            JTabbedPane views = (JTabbedPane) ((Container) groups.getSelectedComponent()).getComponent(0);
            views.setSelectedIndex(views.indexOfTab(title));
            view[0] = views.getSelectedComponent();
        });
        // Three empty round trips let the work queued by the tab change run; the caller's type is
        // taken on trust by the unchecked cast.
        for (int i = 0; i < 3; i++)
            EventQueue.invokeAndWait(() -> { });
        return (T) view[0];
    }

    /**
     * Collects every match, a parent before its descendants, including components nested inside
     * matches.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(find((Container) component, type));
        }
        return found;
    }

    /**
     * Looks the column up by header name, so getColumnIndex throws if it is missing;
     * String.valueOf turns null cells into "null".
     */
    private static List<String> column(JTable table, String name) {
        List<String> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++)
            values.add(String.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex(name))));
        return values;
    }

    /**
     * Takes the first JList whose name matches, or the first JList at all when name is null; get
     * throws when there is none.
     */
    private static String stack(Container view, String name) {
        JList<?> list = find(view, JList.class).stream().filter(l -> name == null || name.equals(l.getName())).findFirst().get();
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++)
            frames.add(String.valueOf(list.getModel().getElementAt(i)));
        return frames.toString();
    }

    @Test
    void monitorViewsShowTheWaitsWithTheirStacksByKindAndThreshold() throws Exception {
        AbstractContentionsView current = view("Threads", "Current Monitors");
        // Only "stuck" waits without end, so it is still waiting when the snapshot is saved.
        EventQueue.invokeAndWait(() -> assertTrue(column(current.getTable(), "Waiting Thread").contains("stuck")));
        AbstractContentionsView history = view("Threads", "Monitor History");
        EventQueue.invokeAndWait(() -> {
            JTable table = history.getTable();
            assertTrue(column(table, "Waiting Thread").containsAll(List.of("waiter", "blocked")));
            // With the blocking filter only the contention on LOCK is left, owned by "holder".
            find(history.getFilterPanel(), JComboBox.class).get(0).setSelectedItem(MonitorFilter.BLOCKING);
            assertEquals(List.of("holder"), column(table, "Owning Thread"));
            // Selecting a row fills the waiting and owning stack lists checked next.
            table.getSelectionModel().setSelectionInterval(0, 0);
            assertTrue(stack(history, AbstractContentionsView.WAITING_STACK).contains(ViewsApp.class.getName()));
            assertTrue(stack(history, AbstractContentionsView.OWNING_STACK_LIST).contains(ViewsApp.class.getName()));
            // the blocked thread waited for the holder's 1200 ms
            find(history.getFilterPanel(), JSpinner.class).get(0).setValue(2000);
            // A 2,000 threshold is above the roughly 1,100 ms that "blocked" waited, so no row
            // remains.
            assertEquals(0, table.getRowCount());
            // Threshold and filter are reset because the following cases share this view.
            find(history.getFilterPanel(), JSpinner.class).get(0).setValue(0);
            find(history.getFilterPanel(), JComboBox.class).get(0).setSelectedItem(MonitorFilter.WAITING);
            // "waiter" used Object.wait and "blocked" only contended for entry, so the waiting
            // filter keeps one and drops the other.
            assertTrue(column(table, "Waiting Thread").contains("waiter") && !column(table, "Waiting Thread").contains("blocked"));
            find(history.getFilterPanel(), JComboBox.class).get(0).setSelectedItem(MonitorFilter.ALL);
        });
    }

    @Test
    void monitorStatisticsShowTheSelectedMonitorInTheHistory() throws Exception {
        AbstractTableView statistics = view("Threads", "Monitor Usage Statistics");
        EventQueue.invokeAndWait(() -> {
            JTable table = statistics.getTable();
            // The one block comes from "blocked", started 100 ms after "holder" took LOCK for
            // 1,200 ms, so about 1,100 ms were spent blocked.
            int row = column(table, "Block Count").indexOf("1");
            assertTrue((Long) table.getValueAt(row, table.getColumnModel().getColumnIndex("Block Duration")) >= 1000);
            // A wait count of 0 sets this monitor apart from the one "waiter" used.
            assertEquals("0", column(table, "Wait Count").get(row));
            table.getSelectionModel().setSelectionInterval(row, row);
            // The button is found by its action type; get throws if the view has no such button.
            find(statistics, AbstractButton.class).stream().filter(b -> b.getAction() instanceof ShowInMonitorHistoryAction).findFirst().get().doClick();
        });
        AbstractContentionsView history = view("Threads", "Monitor History");
        EventQueue.invokeAndWait(() -> {
            assertTrue(history.isShowing());
            // The history view is expected to select the row of the monitor chosen in the
            // statistics.
            assertEquals("blocked", column(history.getTable(), "Waiting Thread").get(history.getTable().getSelectedRow()));
        });
    }

    @Test
    void recordEventsInALiveSessionShowsTheJdbcEvents() throws Exception {
        // The file name is the encoded id "live", matching id=live in the agent options.
        Files.writeString(new File(dir, Base64.encodeForFiles("live") + ".properties").toPath(), "recordedProbes=builtin.JdbcProbe\n");
        // Not try-with-resources, so the finally block can move the window back to the snapshot
        // before the child is closed.
        ChildJvm app = new ChildJvm(List.of(ChildJvm.javaagent("config=" + dir + ",id=live,port=0")), ViewsApp.Live.class.getName());
        try {
            app.readUntil("started");
            ProfilingSession session = ProfilingSession.connect(JvmInfo.fromDescriptor(new JvmDescriptor(app.pid(), "")).getPort());
            EventQueue.invokeAndWait(() -> window.open(session));
            ProbeEventsPanel events = view("Probes", "JDBC: Events");
            // The record toggle is the button whose action is the probe view itself.
            AbstractButton record = find(events, AbstractButton.class).stream().filter(b -> b.getAction() == events.getProbeView()).findFirst().get();
            EventQueue.invokeAndWait(record::doClick);
            int[] rows = new int[1];
            // Polls up to 300 times, 100 ms apart, for about 30 seconds, until at least one event
            // row shows.
            for (int i = 0; i < 300 && rows[0] == 0; i++, Thread.sleep(100))
                EventQueue.invokeAndWait(() -> rows[0] = events.getTreeTable().getRowCount());
            EventQueue.invokeAndWait(() -> {
                // This is the query that ViewsApp.Live runs in its loop.
                assertTrue(column(events.getTreeTable(), "Description").contains("select count(*) from information_schema.tables"));
                // pressed again, the agent stops recording the events
                record.doClick();
                assertFalse(record.isSelected());
            });
        } finally {
            // the other cases show the snapshot
            EventQueue.invokeAndWait(() -> window.openFile(snapshot));
            // Closed only after the window has left the live session.
            app.close();
        }
    }

    @Test
    void probeEventsShowSecondaryEventsStacksTheCountWithItsCapAndTheOpenConnections() throws Exception {
        TreeTablePanel connections = view("Probes", "JDBC: Open Virtual Connections");
        EventQueue.invokeAndWait(() -> {
            // the connection that the application closed is left out
            assertEquals(List.of("jdbc:hsqldb:mem:orm", "jdbc:hsqldb:mem:views", "jdbc:hsqldb:mem:views"), column(connections.getTreeTable(), "Description"));
            // Both statements from the "views" connection share the open connection.
            assertEquals(List.of("open", "open", "open"), column(connections.getTreeTable(), "Status"));
            connections.getTreeTable().getSelectionModel().setSelectionInterval(0, 0);
            // With a null name the first JList in the panel is taken.
            assertTrue(stack(connections, null).contains(ViewsApp.class.getName()));
        });
        TreeTablePanel events = view("Probes", "JPA/Hibernate: Events");
        File export = new File(dir, "events.xml");
        EventQueue.invokeAndWait(() -> {
            JTable table = events.getTreeTable();
            assertEquals(6, table.getRowCount());
            int insert = column(table, "Description").indexOf("INSERT INTO PERSON (ID, NAME, BOSS_ID) VALUES (?, ?, ?)");
            // The INSERT is nested under a JPA operation and so is shown as a secondary row.
            assertTrue(events.getTreeTable().getRowAt(insert) instanceof SecondaryProbeEventRow);
            assertEquals("3", find((ProbeEventCountPanel) events.getDetailView(), JLabel.class).get(1).getText());
            try {
                // Exported before the cap changes the rows; the checked exception is wrapped
                // because Runnable cannot throw it.
                events.export(export, ExportFormat.XML);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // the cap keeps the most recent event
            ((JSpinner) find(window.getSettingsDialog().getPage(RecordingSettingsPage.class), JSpinner.class).get(0)).setValue(1);
            // Refresh so the new cap applies to the shown events.
            window.refresh();
        });
        // Drains the queue so the refreshed rows are in place before they are read.
        for (int i = 0; i < 3; i++)
            EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> assertEquals(List.of("select p from Person p", "SELECT ID, NAME, BOSS_ID FROM PERSON"),
            column(events.getTreeTable(), "Description")));
        // The export is read after the cap changed and still holds the INSERT nested at level 1.
        assertTrue(Files.readString(export.toPath()).contains("<row level=\"1\"><cell name=\"Description\">INSERT INTO PERSON"));
    }
}
