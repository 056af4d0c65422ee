/*
 * Builds the profiler's main frame: a File menu and a tab pane of view groups, and it swaps the
 * per-session state whenever a session is opened. open closes the previous session, replaces the
 * view registry, heap settings and session config, empties the notifier's and recording
 * controller's registrations, then fills the tabs from createViewGroups, which reads the new
 * session, so the field must be assigned first. A live session starts a Swing timer whose ticks
 * run a RefreshTask, and closeSession stops it. The comparison container and settings dialog are
 * created on first use, and openMethod goes to the IDE connection when connectIde has started one.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.OwnerFrame;
import com.welneria.framework.gui.ProfilerUI;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.heap.HeapSettings;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.allocation.AllObjectsView;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotEntry;
import com.zendeno.frontend.comparison.panel.ComparisonContainer;
import com.zendeno.frontend.comparison.panel.panes.ComparisonPane;
import com.zendeno.frontend.converters.RefreshTask;
import com.zendeno.core.data.SnapshotHeader;
import com.zendeno.frontend.dialogs.SettingsDialog;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.ui.views.ViewSettings;
import com.zendeno.frontend.view.calltree.CallTreeView;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.frontend.views.probes.ProbeViewContainer;
import com.zendeno.frontend.views.sections.methods.MethodsView;
import com.zendeno.frontend.views.heapwalker.HeapWalker;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * The profiler's main window. It owns the session that it shows, a snapshot file or a live agent,
 * with the DataNotifier and RecordingController of that session, the settings and the view groups.
 */
public class ProfilerWindow extends OwnerFrame implements ProfilerUI {
    /**
     * Also the suffix of the window title and the title of this window's and the IDE connection's
     * message dialogs.
     */
    public static final String TITLE = "ZendeNo";
    /** How often a live session is read again, in ms. */
    private static final int REFRESH_INTERVAL = 2000;

    /**
     * Both objects only store the window here and read the session through getSession when they
     * are called, so a single instance serves every session the window opens; open resets them
     * rather than replacing them.
     */
    private final DataNotifier dataNotifier = new DataNotifier(this);
    private final RecordingController recordingController = new RecordingController(this);
    private final MethodRegistry methodRegistry = new MethodRegistry();
    private final JTabbedPane viewGroupTabs = new JTabbedPane(JTabbedPane.LEFT);
    private final List<ViewGroup> viewGroups = new ArrayList<>();
    /**
     * A Swing Timer fires on the event dispatch thread and repeats, so a live session gets a new
     * RefreshTask every 2000 ms until closeSession stops it.
     */
    private final Timer refreshTimer = new Timer(REFRESH_INTERVAL, e -> new RefreshTask(this).run());
    private final SessionController sessionController = new SessionController(this);
    private final ViewSettings viewSettings = new ViewSettings();
    /**
     * Null until the first open; getSymbolTable and getSnapshotInfo dereference it.
     */
    private ProfilingSession session;
    /**
     * Replaced on each open so that no view state, heap setting or session configuration carries
     * over to the next session.
     */
    private ViewRegistry viewRegistry = new ViewRegistry();
    private HeapSettings heapSettings = new HeapSettings();
    private SessionConfig sessionConf = new SessionConfig();
    private ComparisonContainer comparisons;
    private String threadSelection;
    private SettingsDialog settingsDialog;
    /**
     * Stays null unless connectIde ran; openMethod checks for that.
     */
    private IdeConnection ideConnection;

    public ProfilerWindow(FrontendSettings settings) {
        super(TITLE);
        // With DISPOSE_ON_CLOSE the frame is disposed, which is what makes windowClosed below fire
        // at all.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        viewGroupTabs.setName("viewGroups");
        add(viewGroupTabs);
        JMenu file = new JMenu("File");
        JMenuItem compare = new JMenuItem("Compare Snapshots...");
        compare.addActionListener(e -> chooseSnapshotsToCompare());
        file.add(compare);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        setJMenuBar(menuBar);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closeSession();
                // A failed save is only printed; closing goes ahead and the choices made in this
                // run are lost.
                try {
                    settings.save();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        });
        setSize(1100, 750);
        setLocationRelativeTo(null);
    }

    /**
     * Shows the session in new view groups, in place of the session shown before.
     */
    public void open(ProfilingSession session) {
        // The previous session is closed and its timer stopped before any state is replaced;
        // closeSession does not clear the field, the assignment below does.
        closeSession();
        this.session = session;
        viewRegistry = new ViewRegistry();
        heapSettings = new HeapSettings();
        sessionConf = new SessionConfig();
        // For example a live agent on port 8849 gives "Live session on port 8849 - ZendeNo".
        setTitle(session.getName() + " - " + TITLE);
        // Tabs, groups and the registrations of the previous session's views are emptied before
        // the new groups are built, so old views stop receiving data.
        viewGroupTabs.removeAll();
        viewGroups.clear();
        recordingController.clearViews();
        dataNotifier.clearListeners();
        for (ViewGroup group : createViewGroups()) {
            viewGroups.add(group);
            viewGroupTabs.addTab(group.getName(), group);
        }
        // An offline snapshot or heap dump does not change, so the timer stays stopped for it.
        if (session.isLive())
            refreshTimer.start();
    }

    /**
     * Opens a snapshot file that the agent saved; a file that cannot be read is reported.
     */
    public void openFile(File file) {
        try {
            // If reading fails, open is never reached and the session shown before remains open.
            open(ProfilingSession.open(file));
        } catch (SnapshotException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Uses this.session, so it is only valid after open has assigned it; the list order becomes
     * the tab order.
     */
    private List<ViewGroup> createViewGroups() {
        List<ViewGroup> groups = new ArrayList<>();
        // an HPROF file holds the heap only
        if (session.getHeapDump() != null) {
            groups.add(new HeapWalker(this, session.getHeapDump()));
            return groups;
        }
        // A snapshot file or a live agent gets four groups: Memory, CPU, threads and probes.
        ViewGroup memory = new ViewGroup(this, "Memory");
        memory.addView("All Objects", new AllObjectsView(memory));
        groups.add(memory);
        ViewGroup cpu = new ViewGroup(this, "CPU");
        cpu.addView("Call Tree", new CallTreeView(cpu));
        cpu.addView("Method Statistics", new MethodsView(cpu));
        groups.add(cpu);
        groups.add(new ThreadViewGroup(this));
        groups.add(new ProbeViewContainer(this));
        return groups;
    }

    private void chooseSnapshotsToCompare() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose Two Snapshot Files");
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File[] files = chooser.getSelectedFiles();
        // Exactly two files are needed; choosing one or three shows the error instead, while a
        // cancelled dialog returned silently above.
        if (files.length == 2)
            compareSnapshots(files[0], files[1]);
        else
            JOptionPane.showMessageDialog(this, "Please choose two snapshot files.", TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Opens the comparison of the objects of the two snapshot files.
     */
    public void compareSnapshots(File first, File second) {
        // One container per window is reused, and setSnapshots replaces its entries with these
        // two.
        ComparisonContainer container = getComparisons();
        container.setSnapshots(List.of(new SnapshotEntry(first), new SnapshotEntry(second)));
        ComparisonPane comparison = container.createComparison(ComparisonFrame.class);
        container.addComparison(comparison);
        container.showIn(this);
        // The first and second entries are read back from the container and preselected once the
        // pane has been added and shown.
        comparison.getSnapshotSelector().select(container.getSnapshots().get(0), container.getSnapshots().get(1));
    }

    /** The window of the snapshot comparisons. */
    public ComparisonContainer getComparisons() {
        if (comparisons == null)
            comparisons = new ComparisonContainer(this);
        return comparisons;
    }

    private void closeSession() {
        // The timer is stopped first so that no further refresh tick is started for a session that
        // is being closed.
        refreshTimer.stop();
        if (session != null)
            session.close();
    }

    /**
     * Reads a live session's data again into the view groups.
     */
    public void refresh() {
        // Groups refresh in tab order, one after another on the calling thread.
        for (ViewGroup group : viewGroups)
            group.refresh();
    }

    /**
     * Serves the IDE whose Connector listens on the port.
     */
    public void connectIde(int port) {
        // The field is set before the handshake completes; until the IDE has sent its navigation
        // flags, navigate returns false and openMethod falls back to the dialog.
        ideConnection = new IdeConnection(this, port);
        Thread thread = new Thread(ideConnection, "IDE connection");
        // The connection thread blocks reading requests indefinitely, and as a daemon it does not
        // keep the JVM alive after the window closes.
        thread.setDaemon(true);
        thread.start();
    }

    public ProfilingSession getSession() {
        return session;
    }

    public DataNotifier getDataNotifier() {
        return dataNotifier;
    }

    public RecordingController getRecordingController() {
        return recordingController;
    }

    /**
     * The name of the thread selected in the thread views, null for none.
     */
    public String getThreadSelection() {
        return threadSelection;
    }

    public void setThreadSelection(String threadSelection) {
        this.threadSelection = threadSelection;
    }

    public SettingsDialog getSettingsDialog() {
        // Created once on first request, then the same dialog is reused.
        if (settingsDialog == null)
            settingsDialog = new SettingsDialog(this);
        return settingsDialog;
    }

    /**
     * The names of the method ids of the session's call stacks.
     */
    public Map<Integer, String> getSymbolTable() {
        // The table grows as getCallStacks is called, so it holds only names from call stacks read
        // so far.
        return session.getSymbolTable();
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    /**
     * When the snapshot that the window shows was recorded; only for a snapshot file.
     */
    public SnapshotHeader getSnapshotInfo() {
        return session.getSnapshot().getHeader();
    }

    public MethodRegistry getMethodRegistry() {
        return methodRegistry;
    }

    /**
     * Opens the method: in the IDE that started the GUI, else shows its name at the aggregation
     * level.
     */
    public void openMethod(MethodDesc method, AggregationLevel level) {
        // With no IDE connection, or when the IDE navigates to neither sources nor bytecode, the
        // method's registered name is shown in a dialog instead.
        if (ideConnection != null && ideConnection.navigate(method))
            return;
        JOptionPane.showMessageDialog(this, methodRegistry.formatName(method.getId(), level), "Method",
            JOptionPane.INFORMATION_MESSAGE);
    }

    public SessionController getSessionController() {
        return sessionController;
    }

    /**
     * These three return the current session's instances, which open replaces, so a reference kept
     * across sessions points at stale state.
     */
    public ViewRegistry getViewRegistry() {
        return viewRegistry;
    }

    public HeapSettings getHeapSettings() {
        return heapSettings;
    }

    public SessionConfig getSessionConf() {
        return sessionConf;
    }
}
