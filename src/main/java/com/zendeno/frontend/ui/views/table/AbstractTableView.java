package com.zendeno.frontend.ui.views.table;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.welneria.framework.gui.menu.ToolbarBuilder;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.views.ViewGroup;
import com.zendeno.frontend.ui.views.ViewSettings;
import com.zendeno.frontend.views.ThreadViewGroup;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.model.SessionEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * A view of a thread view group with a table: a title, a tool bar with the view's menu, a filter
 * panel, and cards, of which "splitPaneEnabled" holds the table with the detail panel below it.
 * init() builds it through the hooks; when it shows, it is prepared and activated.
 */
public abstract class AbstractTableView extends JPanel implements PropertyChangeListener {
    public static final String TABLE_CARD = "splitPaneEnabled";

    private final ThreadViewGroup group;
    private final ViewSettings<ProfilerWindow> settings;
    private ViewTableModel tableModel;
    private JTable table;
    private FilterPanel filterPanel;
    private TablePopupMenu popupMenu;
    private final JPanel lowerPanel = new JPanel();
    private final JPanel cards = new JPanel(new CardLayout());
    private final JToolBar toolBar = new JToolBar();
    private String activeCard = TABLE_CARD;

    protected AbstractTableView(ThreadViewGroup group, ViewSettings<ProfilerWindow> settings) {
        super(new BorderLayout());
        this.group = group;
        this.settings = settings;
    }

    /**
     * Builds the view through the hooks, once the subclass is made.
     */
    public void init() {
        // The order matters: the model exists before the table, the filter panel before
        // layoutComponents, which adds it only if set, and the popup menu before the mouse
        // listener reads it.
        createActions();
        tableModel = initTableModel();
        table = new JTable(tableModel);
        // Without a sorter, view row indexes equal model row indexes, which showPopup's row
        // selection and the model's getRow and indexOf rely on.
        table.setAutoCreateRowSorter(false);
        createComponents();
        if (hasFilterPanel())
            filterPanel = createFilterPanel();
        popupMenu = createPopupMenu();
        layoutComponents();
        registerListeners();
        // This runs on every change to showing, so prepareView and viewActivated run each time the
        // view becomes visible, not only the first time.
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                prepareView();
                viewActivated();
            }
        });
    }

    public ProfilerWindow getWindow() {
        return group.getProfilerWindow();
    }

    public ViewGroup getViewGroup() {
        return group;
    }

    protected ThreadViewGroup getContext() {
        return group;
    }

    public ViewSettings<ProfilerWindow> getViewSettings() {
        return settings;
    }

    public void setViewType(ViewType viewType) {
        setName(viewType.name());
    }

    public JTable getTable() {
        return table;
    }

    public ViewTableModel getTableModel() {
        return tableModel;
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    protected JPanel getLowerPanel() {
        return lowerPanel;
    }

    protected boolean isConnected() {
        // A window without a session counts as not connected.
        return getWindow().getSession() != null;
    }

    public abstract String getTitle();

    protected abstract ViewTableModel initTableModel();

    /** A second table below the first one; null for none. */
    protected ViewTableModel initSecondaryTableModel() {
        return null;
    }

    /** Shows the summary of the table's rows. */
    protected abstract void updateSummary();

    protected void createActions() {
    }

    protected void createComponents() {
    }

    protected void layoutComponents() {
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(" " + getTitle()), BorderLayout.NORTH);
        toolBar.setFloatable(false);
        top.add(toolBar, BorderLayout.CENTER);
        if (filterPanel != null)
            top.add(filterPanel, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);

        // This covers the columns the table made from the model at construction.
        applyColumns();
        // the table makes new columns when the model's change; they get their renderers after that
        tableModel.addTableModelListener(e -> {
            // Only structure changes, as fired by updateColumns, make new columns; data changes
            // keep them, and their renderers with them.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
                SwingUtilities.invokeLater(this::applyColumns);
        });
        JComponent tables = new JScrollPane(table);
        ViewTableModel secondaryModel = initSecondaryTableModel();
        // The secondary table's columns get no renderers or widths from applyColumns.
        if (secondaryModel != null)
            tables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tables, new JScrollPane(new JTable(secondaryModel)));
        JComponent tableCard = tables;
        // The detail panel is used only when the view has one and the settings enable stack
        // traces; otherwise lowerPanel is added nowhere.
        if (hasDetailPanel() && settings.isStackTracesEnabled()) {
            if (isSplitPaneView()) {
                JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tables, lowerPanel);
                // The table side gets 60% of any extra height when the split pane resizes.
                split.setResizeWeight(0.6);
                tableCard = split;
            } else {
                tableCard = new JPanel(new BorderLayout());
                tableCard.add(tables);
                tableCard.add(lowerPanel, BorderLayout.SOUTH);
            }
        }
        addCard(tableCard, TABLE_CARD);
        add(cards);
    }

    private void applyColumns() {
        for (int i = 0; i < table.getColumnCount(); i++) {
            // Column i of the table's column model is paired with descriptor i of the model.
            ColumnDescriptor column = (ColumnDescriptor) tableModel.getColumns().get(i);
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            if (column.getRenderer() != null)
                tableColumn.setCellRenderer(column.getRenderer());
            // Zero or a negative width leaves the table's default width.
            if (column.getPreferredWidth() > 0)
                tableColumn.setPreferredWidth(column.getPreferredWidth());
        }
    }

    /** Fills the tool bar, with a button for the view's menu at its end. */
    protected void finishLayout() {
        ToolbarBuilder builder = new ToolbarBuilder();
        addToolbarItems(builder);
        builder.fill(toolBar);
        toolBar.add(new AbstractAction("View \u25BE") {
            public void actionPerformed(ActionEvent e) {
                // The menu is built afresh on each click, so its items follow the view's state at
                // that moment.
                MenuBuilder menu = new MenuBuilder();
                addMenuItems(menu);
                JComponent source = (JComponent) e.getSource();
                // The popup opens just below the button.
                menu.createPopupMenu().show(source, 0, source.getHeight());
            }
        });
    }

    protected void registerListeners() {
        // Both press and release are checked because platforms differ in which one is the popup
        // trigger.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger() && popupMenu != null) {
            int row = table.rowAtPoint(e.getPoint());
            // A click on a row selects it first so the menu acts on it; a click below the rows
            // keeps the selection.
            if (row > -1)
                table.getSelectionModel().setSelectionInterval(row, row);
            popupMenu.show(table, e.getX(), e.getY());
        }
    }

    protected void addMenuItems(MenuBuilder builder) {
    }

    protected void addToolbarItems(ToolbarBuilder builder) {
    }

    protected boolean hasDetailPanel() {
        return false;
    }

    protected boolean isSplitPaneView() {
        return false;
    }

    protected boolean hasFilterPanel() {
        return false;
    }

    protected FilterPanel createFilterPanel() {
        return null;
    }

    protected TablePopupMenu createPopupMenu() {
        return null;
    }

    protected void addCard(JComponent card, String name) {
        cards.add(card, name);
    }

    public void showCard(String name) {
        // CardLayout ignores an unknown name, but activeCard records it anyway.
        activeCard = name;
        ((CardLayout) cards.getLayout()).show(cards, name);
    }

    public String getActiveCard() {
        return activeCard;
    }

    /** The actions that need a selected row. */
    protected void setActionsEnabled(boolean enabled) {
    }

    /** The index of the thread filter: 0 for all threads. */
    public int getFilterIndex() {
        return 0;
    }

    /** A session was opened: the filter starts again. */
    public void sessionStarted() {
        if (filterPanel != null)
            filterPanel.reset();
        clearData();
    }

    /** The data of a session changed. */
    public void sessionChanged(SessionEvent event) {
    }

    public void clearData() {
        tableModel.setRows(Collections.emptyList());
    }

    protected void resetView() {
        clearData();
        table.clearSelection();
    }

    /** Called before the view shows, and again for each update that it requires. */
    public void prepareView() {
    }

    public void viewActivated() {
    }

    /** Whether a change of the named view or tab requires an update of this view. */
    public boolean isUpdateRequired(String viewName) {
        // By default only a view on screen is updated.
        return isShowing();
    }

    /** The rows of the table changed. */
    protected void tableDataUpdated() {
        updateSummary();
        table.repaint();
    }

    public void propertyChange(PropertyChangeEvent e) {
    }
}
