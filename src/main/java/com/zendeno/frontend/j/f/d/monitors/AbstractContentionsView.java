/*
 * Shared base for the monitor contention table views. Each view registers with the recording
 * controller for its subclass's recording type and receives MonitorData through
 * profilingDataAvailable, and the subclass fills the stacks list in applyProfilingData. Table
 * refreshes go through refreshSelectionLater: on the Swing event thread, stacks is handed to the
 * ContentionsTableModel, and the previously selected event and its stack list positions are
 * selected again. Row selection drives valueChanged, which fills the waiting and owning stack
 * trace lists from the selected MonitorEvent using the last stored profilingInfo. The stack menu,
 * both lists and the owning label are built in createActions, createComponents and
 * layoutComponents, and later calls depend on them.
 */
package com.zendeno.frontend.j.f.d.monitors;

import com.welneria.framework.gui.HelpLabels;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolbarBuilder;
import com.zendeno.core.comm.events.DataAvailableInfo;
import com.zendeno.core.model.probes.ProfilingDataListener;
import com.zendeno.core.data.records.MonitorData;
import com.zendeno.core.data.records.ProfilingData;
import com.zendeno.core.monitors.MonitorEvent;
import com.zendeno.core.monitors.ProfilingInfo;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.RecordingController;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.ui.views.ViewSettings;
import com.zendeno.frontend.ui.views.table.AbstractTableView;
import com.zendeno.frontend.ui.views.table.FilterPanel;
import com.zendeno.frontend.ui.views.table.TablePopupMenu;
import com.zendeno.frontend.ui.views.table.ViewTableModel;
import com.zendeno.frontend.views.MeasurementView;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.frontend.views.ThreadViewSettings;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.allocation.AbstractAllocationSource;
import com.zendeno.frontend.allocation.ViewDataSource;
import com.zendeno.frontend.views.allocation.ViewDataSourceProvider;
import com.zendeno.frontend.views.allocation.menu.StackTraceMenu;
import com.zendeno.frontend.views.common.StackTraceList;
import com.zendeno.frontend.views.common.StackTraceLists;
import com.zendeno.frontend.views.common.filter.ThreadFilterModel;
import com.zendeno.model.SessionEvent;
import com.zendeno.model.monitors.DataProvider;
import com.zendeno.model.monitors.DataSession;

import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base class for the views dealing with monitor statistics.
 */
public abstract class AbstractContentionsView extends AbstractTableView implements ProfilingDataListener, ViewDataSourceProvider, MeasurementView, ListSelectionListener {
    /**
     * Component names given to the waiting and owning stack lists in createComponents.
     */
    public static final String WAITING_STACK = "waitingStack";
    public static final String OWNING_STACK_LIST = "owningStackList";

    /**
     * Rows for the table: subclasses refill or replace this list in applyProfilingData, clearData
     * empties it, and restoreSelection hands it to the model through setRows.
     */
    protected ArrayList<MonitorEvent> stacks = new ArrayList<MonitorEvent>();

    /**
     * Taken from each MonitorData in profilingDataAvailable and passed to MonitorEvent to resolve
     * its waiting and owning stack traces; it is null until the first data arrives.
     */
    private ProfilingInfo profilingInfo;

    private StackTraceList waitingStackList;
    private StackTraceList owningStackList;
    /**
     * Starts true; createTableModel passes it to the table model, and setStackTracesVisible
     * changes it.
     */
    private boolean stackTracesVisible = true;
    private JLabel owningLabel;
    private StackTraceMenu stackMenu;

    /**
     * Works on the result of copy() rather than on the group's own settings object, turns stack
     * traces on and sets the current-monitor flag.
     */
    private static ViewSettings<ProfilerWindow> createStackSettings(ThreadViewGroup frontend, boolean currentMonitor) {
        ThreadViewSettings baseSettings = (ThreadViewSettings) frontend.getViewSettings().copy();
        baseSettings.setStackTracesEnabled(true);
        baseSettings.setCurrentMonitors(currentMonitor);
        return baseSettings;
    }

    /**
     * Registers this view both for recordings of getRecordingType() and for measurements.
     * getRecordingType is a subclass method called from this constructor, so it must not rely on
     * subclass fields, which are not yet assigned at this point.
     */
    protected AbstractContentionsView(ThreadViewGroup frontend, ViewType id, ViewSettings<ProfilerWindow> settings) {
        super(frontend, settings);
        setViewType(id);
        RecordingController controller = frontend.getProfilerWindow().getRecordingController();
        controller.registerViewForRecordings(getRecordingType(), this);
        controller.registerViewForMeasurements(this);
    }

    public AbstractContentionsView(ThreadViewGroup frontend, ViewType id,
                                   boolean currentMonitor) {
        this(frontend, id, createStackSettings(frontend, currentMonitor));
    }

    /**
     * The window must be a ProfilerWindow, or this cast fails; the same cast is used throughout
     * the class.
     */
    public ProfilingSession getSession() {
        return ((ProfilerWindow) getWindow()).getSession();
    }

    public StackTraceMenu getStackMenu() {
        return stackMenu;
    }

    @Override
    public void sessionStarted() {
        super.sessionStarted();
        updateEnabled();
    }

    /**
     * Selection actions are enabled only while a table row is selected; getSelectedRow returns -1
     * when none is.
     */
    protected void updateEnabled() {
        setActionsEnabled(getTable().getSelectedRow() > -1);
    }

    /**
     * Acts only on events for this view's own data session: it clears the totals, rebuilds the
     * columns and then reloads the rows.
     */
    @Override
    public void sessionChanged(SessionEvent event) {
        super.sessionChanged(event);
        if (event.getSessionId().equals(getDataSession().getId())) {
            ContentionsTableModel model = (ContentionsTableModel) getTableModel();
            model.clearTotals();
            model.updateColumns();
            model.reload();
        }
    }

    /**
     * Gives both stack lists fresh models on every selection event, so with no selected row both
     * lists end up empty. This method only turns actions on; turning them off is left to
     * updateEnabled and restoreSelection.
     */
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        DefaultListModel waitingObjects = new DefaultListModel();
        DefaultListModel owningObjects = new DefaultListModel();

        int row = getTable().getSelectedRow();
        MonitorEvent stack = getSelectedStack();
        if (stack != null) {
            StackTraceLists.fillModel(getSession(), waitingObjects, stack.getWaitingStackTrace(profilingInfo));
            StackTraceLists.fillModel(getSession(), owningObjects, stack.getOwningStackTrace(profilingInfo));
        }
        waitingStackList.setModel(waitingObjects);
        owningStackList.setModel(owningObjects);

        // a selected row enables the selection dependent actions
        if (row > -1) {
            setActionsEnabled(true);
        }
    }

    /**
     * Maps the selected table row to its MonitorEvent through the model, or returns null when no
     * row is selected.
     */
    private MonitorEvent getSelectedStack() {
        int row = getTable().getSelectedRow();
        MonitorEvent stack = null;
        if (row > -1) {
            stack = (MonitorEvent) (((ContentionsTableModel) getTableModel()).getRow(row));
        }
        return stack;
    }

    /**
     * The stack menu follows the other actions but also needs CPU recording to be running, because
     * the layout's help text says stack traces are only recorded while it is active.
     */
    @Override
    protected void setActionsEnabled(boolean enabled) {
        super.setActionsEnabled(enabled);
        stackMenu.setEnabled(enabled && ((ProfilerWindow) getWindow()).getRecordingController().isCpuRecording());
    }

    /**
     * Also empties stacks, so the next restoreSelection shows no rows until a subclass fills the
     * list again; updateSummary does nothing in this class.
     */
    @Override
    public void clearData() {
        super.clearData();
        stacks.clear();
        updateSummary();
    }

    @Override
    public void viewActivated() {
        super.viewActivated();
        updateEnabled();
    }

    /**
     * Only when CPU recording is running and the filter is not frozen does it refresh the
     * recordings and let the subclass request its data.
     */
    @Override
    public void prepareView() {
        super.prepareView();

        RecordingController controller = ((ProfilerWindow) getWindow()).getRecordingController();
        if (controller.isCpuRecording() && !getFilterModel().isFrozen()) {
            controller.updateRecordings();
            prepareRecording(controller);
        }
    }

    /**
     * An update is needed only when the filter is not frozen, the name is "threads" or this view's
     * tab key, and the view is showing. For example, CurrentMonitorsView accepts "threads" and
     * "monitorCurrent" but not "monitorHistory".
     */
    @Override
    public boolean isUpdateRequired(String viewName) {
        return !getFilterModel().isFrozen() && (viewName.equals("threads") || viewName.equals(getTabKey())) && isShowing();
    }

    /**
     * Defers the table refresh to the Swing event thread, so profiling data callbacks reach the
     * table only through that thread.
     */
    public void refreshSelectionLater() {
        SwingUtilities.invokeLater(this::restoreSelection);
    }

    /**
     * Saves the selected event and both stack list indexes before setRows replaces the rows, then
     * selects the same event at its new index; for example, an event that moves from row 3 to row
     * 5 leaves row 5 selected. If the event is no longer present, the selection actions are turned
     * off instead.
     */
    private synchronized void restoreSelection() {
        ContentionsTableModel model = (ContentionsTableModel) getTableModel();
        JTable table = getTable();
        int selectedRow = table.getSelectedRow();
        int waitingIndex = waitingStackList.getSelectedIndex();
        int owningIndex = owningStackList.getSelectedIndex();
        MonitorEvent selectedStack = null;
        if (selectedRow > -1) {
            selectedStack = (MonitorEvent) (model.getRow(selectedRow));
        }

        model.setRows(stacks);
        if (selectedRow > -1 && selectedStack != null) {
            int newSelectedRow = model.indexOf(selectedStack);
            if (newSelectedRow > -1) {
                // Setting the table selection fires valueChanged, which gives both stack lists new
                // models, so the saved list indexes are applied only after this and are checked
                // against the new list sizes.
                table.getSelectionModel().setSelectionInterval(newSelectedRow, newSelectedRow);
                if (waitingIndex < waitingStackList.getModel().getSize()) {
                    waitingStackList.setSelectedIndex(waitingIndex);
                }
                if (owningIndex < owningStackList.getModel().getSize()) {
                    owningStackList.setSelectedIndex(owningIndex);
                }
            } else {
                setActionsEnabled(false);
            }
        }
        // Runs in every case, including when nothing was selected before the refresh.
        tableDataUpdated();
    }

    /**
     * Only schedules the refresh; the work itself runs later in restoreSelection.
     */
    @Override
    public synchronized void dataChanged() {
        refreshSelectionLater();
    }

    protected abstract String getTabKey();

    protected abstract Class<? extends ProfilingData> getRecordingType();

    protected abstract void prepareRecording(RecordingController controller);

    protected abstract ThreadFilterModel getFilterModel();

    /**
     * Asks the subclass's filter model for the index that matches the window's current thread
     * selection.
     */
    @Override
    public int getFilterIndex() {
        return getFilterModel().getSelectionIndex(((ProfilerWindow) getWindow()).getThreadSelection());
    }

    /**
     * Hook used by createFilterPanel; subclasses may return a different ThresholdFilterPanel.
     */
    protected ThresholdFilterPanel createThresholdPanel() {
        return new ThresholdFilterPanel(this);
    }

    /**
     * stackMenu exists only once this has run, and setActionsEnabled and the menu and toolbar
     * builders use it, so they must not be called before it.
     */
    @Override
    protected void createActions() {
        super.createActions();
        stackMenu = new StackTraceMenu(this);
    }

    /**
     * The lists get the component names set here, and their scroll panes are placed in
     * layoutComponents.
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        waitingStackList = new StackTraceList((ProfilerWindow) getWindow());
        waitingStackList.setName(WAITING_STACK);
        owningStackList = new StackTraceList((ProfilerWindow) getWindow());
        owningStackList.setName(OWNING_STACK_LIST);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel lowerPanel = getLowerPanel();
        // Two columns that grow equally; the first row holds the two labels and the second row,
        // which takes the remaining height, holds the two scroll panes.
        lowerPanel.setLayout(new MigLayout("insets 0, wrap", "[grow][grow]", "[][grow]"));

        JLabel waitingLabel = new JLabel("Filtered stack trace for waiting thread:");
        // Only the waiting label gets help text; the owning label is kept in a field so that
        // setStackTracesVisible can hide it.
        HelpLabels.addWithHelp(waitingLabel, "gapleft 5", lowerPanel, "Stack traces are only recorded <b>if CPU recording is active</b>.<p>The stack " +
                "trace is not requested from the JVM for performance reasons, but is built from " +
                "the current state of call tree recording, so elements are filtered according to" +
                " your filter settings.");

        owningLabel = new JLabel("Filtered stack trace for owning thread:");
        lowerPanel.add(owningLabel, "gapleft 5");

        lowerPanel.add(waitingStackList.getScrollPane(), "grow");
        lowerPanel.add(owningStackList.getScrollPane(), "grow");

        finishLayout();
    }

    /**
     * The filter model goes in the middle section, and the stack menu and a separator go in the
     * bottom section, after whatever the superclass adds.
     */
    @Override
    protected void addMenuItems(MenuBuilder builder) {
        super.addMenuItems(builder);

        builder.add(getFilterModel(), MenuBuilder.SECTION_MIDDLE);
        builder.add(stackMenu, MenuBuilder.SECTION_BOTTOM);
        builder.addSeparator(MenuBuilder.SECTION_BOTTOM);
    }

    @Override
    protected void addToolbarItems(ToolbarBuilder designer) {
        super.addToolbarItems(designer);

        designer.add(stackMenu, ToolbarBuilder.SECTION_ACTIONS);
        designer.add(getFilterModel(), ToolbarBuilder.SECTION_CONTROLS);
    }

    /**
     * Hides or shows only the owning side, its label and its list, and tells the model; the
     * waiting list stays visible. It needs layoutComponents to have created owningLabel, and the
     * stored flag is also used by later createTableModel calls.
     */
    public void setStackTracesVisible(boolean stackTracesVisible) {
        this.stackTracesVisible = stackTracesVisible;
        owningLabel.setVisible(stackTracesVisible);
        owningStackList.getScrollPane().setVisible(stackTracesVisible);
        ((ContentionsTableModel) getTableModel()).setStackTracesVisible(stackTracesVisible);
    }

    /**
     * Connects table selection to valueChanged, which keeps the stack lists in step with the
     * selected row.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        getTable().getSelectionModel().addListSelectionListener(this);
    }

    @Override
    protected boolean hasDetailPanel() {
        return true;
    }

    @Override
    protected TablePopupMenu createPopupMenu() {
        return new ContentionsPopup(this);
    }

    @Override
    protected boolean hasFilterPanel() {
        return true;
    }

    /**
     * The model is created with the current stackTracesVisible value.
     */
    protected ContentionsTableModel createTableModel() {
        return new ContentionsTableModel(this, stackTracesVisible);
    }

    @Override
    public String getTitle() {
        return "Monitor Contentions";
    }

    /**
     * Does nothing here; clearData still calls it.
     */
    @Override
    protected void updateSummary() {
    }

    @Override
    protected boolean isSplitPaneView() {
        return true;
    }

    /**
     * The returned source reads the selection each time getSettings is called, not when the source
     * is created, so it follows later selection changes.
     */
    @Override
    public ViewDataSource createDataSource() {
        return new AbstractAllocationSource() {
            @Override
            public MonitorEvent getSettings() {
                return AbstractContentionsView.this.getSelectedStack();
            }
        };
    }

    public ThreadViewGroup getFrontend() {
        return (ThreadViewGroup) super.getViewGroup();
    }

    /**
     * No secondary table model unless a subclass overrides this.
     */
    protected ContentionsTableModel createSecondaryModel() {
        return null;
    }

    /**
     * Final so that every subclass goes through it: profilingInfo is stored before
     * applyProfilingData runs, so the stack lookups in valueChanged use the info that came with
     * the rows. The data must be MonitorData, or the cast fails.
     */
    public final void profilingDataAvailable(DataAvailableInfo stats) {
        MonitorData info = (MonitorData) stats.getData();
        profilingInfo = info.getProfilingInfo();
        applyProfilingData(info);
    }

    protected abstract void applyProfilingData(MonitorData info);

    public DataSession getDataSession() {
        return getContext().getDataSession();
    }

    @Override
    protected FilterPanel createFilterPanel() {
        return createThresholdPanel();
    }

    @Override
    protected ViewTableModel initSecondaryTableModel() {
        return createSecondaryModel();
    }

    @Override
    protected ViewTableModel initTableModel() {
        return createTableModel();
    }

    @Override
    public DataProvider getDataProvider() {
        return getDataSession();
    }

    /**
     * getFrontend calls super.getViewGroup rather than this override; otherwise the two methods
     * would call each other without end.
     */
    @Override
    public ViewGroup getViewGroup() {
        return getFrontend();
    }
}
