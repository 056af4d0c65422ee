package com.zendeno.frontend;

import com.welneria.framework.gui.OwnerFrame;
import com.welneria.framework.gui.ProfilerUI;
import com.zendeno.core.data.MethodDesc;
import com.zendeno.core.model.options.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.converters.RefreshTask;
import com.zendeno.core.data.SnapshotHeader;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.ui.views.ViewSettings;
import com.zendeno.frontend.view.calltree.CallTreeView;
import com.zendeno.frontend.views.sections.methods.MethodsView;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

/**
 * The profiler's main window. It owns the session that it shows, a snapshot file or a live agent,
 * with the DataNotifier and RecordingController of that session, the settings and the view groups.
 */
public class ProfilerWindow extends OwnerFrame implements ProfilerUI {
    public static final String TITLE = "ZendeNo";
    /** How often a live session is read again, in ms. */
    private static final int REFRESH_INTERVAL = 2000;

    private final FrontendSettings settings;
    private final DataNotifier dataNotifier = new DataNotifier(this);
    private final RecordingController recordingController = new RecordingController(this);
    private final MethodRegistry methodRegistry = new MethodRegistry();
    private final JTabbedPane viewGroupTabs = new JTabbedPane(JTabbedPane.LEFT);
    private final List<ViewGroup> viewGroups = new ArrayList<>();
    private final Timer refreshTimer = new Timer(REFRESH_INTERVAL, e -> new RefreshTask(this).run());
    private final ViewSettings viewSettings = new ViewSettings();
    private ProfilingSession session;
    private IdeConnection ideConnection;

    public ProfilerWindow(FrontendSettings settings) {
        super(TITLE);
        this.settings = settings;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        viewGroupTabs.setName("viewGroups");
        add(viewGroupTabs);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closeSession();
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
        closeSession();
        this.session = session;
        setTitle(session.getName() + " - " + TITLE);
        viewGroupTabs.removeAll();
        viewGroups.clear();
        for (ViewGroup group : createViewGroups()) {
            viewGroups.add(group);
            viewGroupTabs.addTab(group.getName(), group);
        }
        if (session.isLive())
            refreshTimer.start();
    }

    /**
     * Opens a snapshot file that the agent saved; a file that cannot be read is reported.
     */
    public void openFile(File file) {
        try {
            open(ProfilingSession.open(file));
        } catch (SnapshotException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    private List<ViewGroup> createViewGroups() {
        List<ViewGroup> groups = new ArrayList<>();
        groups.add(new ViewGroup(this, "Memory"));
        groups.add(new ViewGroup(this, "Heap Walker"));
        ViewGroup cpu = new ViewGroup(this, "CPU");
        cpu.addView("Call Tree", new CallTreeView(cpu));
        cpu.addView("Method Statistics", new MethodsView(cpu));
        groups.add(cpu);
        groups.add(new ViewGroup(this, "Threads"));
        groups.add(new ViewGroup(this, "Probes"));
        return groups;
    }

    private void closeSession() {
        refreshTimer.stop();
        if (session != null)
            session.close();
    }

    /**
     * Reads a live session's data again into the view groups.
     */
    public void refresh() {
        for (ViewGroup group : viewGroups)
            group.refresh();
    }

    /**
     * Serves the IDE whose Connector listens on the port.
     */
    public void connectIde(int port) {
        ideConnection = new IdeConnection(this, port);
        Thread thread = new Thread(ideConnection, "IDE connection");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The IDE that started the GUI, null if none did.
     */
    public IdeConnection getIdeConnection() {
        return ideConnection;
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
        if (ideConnection != null && ideConnection.navigate(method))
            return;
        JOptionPane.showMessageDialog(this, methodRegistry.formatName(method.getId(), level), "Method",
            JOptionPane.INFORMATION_MESSAGE);
    }
}
