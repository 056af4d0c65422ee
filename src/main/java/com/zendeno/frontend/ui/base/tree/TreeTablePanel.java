/*
 * Assembles a tree table view in build(). The subclass supplies the model and detail view, and the
 * panel wraps the table in a TreeTablePane and adds the header menu from TableConfig. The table
 * goes into a CardLayout that can also hold notices, either alone or in a ViewSplit above the
 * detail and stack trace panels. Selecting a row enables the stack trace panel. While the panel is
 * displayable, ProfilerContext action events update the export action. Showing the panel again
 * re-shows the card last chosen.
 */
package com.zendeno.frontend.ui.base.tree;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.welneria.framework.gui.menus.ActionMenu;
import com.welneria.framework.gui.menus.ActionToolBar;
import com.zendeno.app.ProfilerContext;
import com.zendeno.app.export.ExportFormat;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A view with a tree table: a tool bar, and cards, of which one holds the table (with the detail
 * view and the stack trace panel below it in a split pane) and the others notices. build() makes
 * it through the hooks; a subclass calls it once its own state is set.
 */
public abstract class TreeTablePanel extends JPanel implements TreeTableOwner, ListSelectionListener {
    /**
     * The split pane is registered under this card key whenever usesSplitPane() is true, whatever
     * name the subclass passes.
     */
    public static final String SPLIT_CARD = "splitPaneEnabled";

    private BaseTreeModel model;
    private TreeTable treeTable;
    private TreeTablePane treeTablePane;
    private TableConfig tableConfig;
    private DetailPanel detailView;
    private final JPanel lowerPanel = new JPanel(new BorderLayout());
    private final JPanel stackTracePanel = new JPanel();
    private final ViewSplit viewSplit = new ViewSplit();
    private final JPanel cards = new JPanel(new CardLayout());
    /**
     * Key of the card last registered or shown; onShow() restores it each time the panel becomes
     * showing, and it stays null until a card is set.
     */
    private String currentCard;
    private Action exportAction;
    /**
     * One listener instance is kept so that removeNotify removes the same object that addNotify
     * added.
     */
    private final PropertyChangeListener actionRefresher = e -> updateActions();

    protected TreeTablePanel() {
        super(new BorderLayout());
    }

    /**
     * The order matters: createActions runs before fillToolBar, the model before the table, and
     * the table pane before createTableConfig, which reads the model through it. The detail view
     * must exist before initComponents adds it. The cards stay empty until the subclass calls
     * registerTreeTableCard or addNoticePanel.
     */
    protected void build() {
        createActions();
        model = createTreeTableModel();
        treeTable = new TreeTable(model);
        treeTablePane = new TreeTablePane(treeTable, model);
        initTreeTable();
        tableConfig = createTableConfig();
        detailView = createDetailView();
        initComponents();

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        ActionToolBar actions = new ActionToolBar();
        fillToolBar(actions);
        actions.fill(toolBar);
        toolBar.add(new AbstractAction("View \u25BE") {
            public void actionPerformed(ActionEvent e) {
                // The menu is built again on each click, so fillViewMenu sees the view's state at
                // that moment; it opens just below the button.
                ActionMenu menu = new ActionMenu();
                fillViewMenu(menu);
                JComponent source = (JComponent) e.getSource();
                menu.createPopupMenu().show(source, 0, source.getHeight());
            }
        });
        add(toolBar, BorderLayout.NORTH);
        add(cards);
        addHierarchyListener(e -> {
            // Only changes of the showing state count; onNavigation gets the new state on each
            // such change.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                onNavigation(isShowing());
                if (isShowing())
                    onShow();
            }
        });
        // Sets the export action's first enabled state now that the model exists.
        updateActions();
    }

    protected abstract BaseTreeModel createTreeTableModel();

    protected abstract DetailPanel createDetailView();

    public abstract String getViewTitle();

    /** The name of the view's kind. */
    public String getViewId() {
        return "treeTable";
    }

    protected void createActions() {
        if (supportsExport()) {
            exportAction = new AbstractAction("Export...") {
                public void actionPerformed(ActionEvent e) {
                    showExportDialog();
                }
            };
        }
    }

    protected void initTreeTable() {
        treeTable.setFillsViewportHeight(true);
        // The panel itself listens to the row selection; see valueChanged.
        treeTable.getSelectionModel().addListSelectionListener(this);
        // the table header shows the configuration menu
        treeTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // On platforms that raise popups on release, isPopupTrigger is false on press, so
                // the right button is checked as well.
                if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3)
                    tableConfig.getMenu().show(treeTable.getTableHeader(), e.getX(), e.getY());
            }
        });
        // rows of a style of their own, such as secondary events, are gray
        treeTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                // Lets the default renderer set the text, background and selection colors first.
                super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                // Selected rows keep the selection foreground. Other rows are gray when their
                // TreeTableRow has a non-null style, and use the table's foreground otherwise.
                if (!selected)
                    setForeground(((TreeTableRow) treeTable.getRowAt(row)).getRowStyle() != null ? Color.GRAY : table.getForeground());
                return this;
            }
        });
    }

    protected TableConfig createTableConfig() {
        TableConfig config = new TableConfig(this);
        // Fills the menu here, after the table pane exists, so it matches the columns and their
        // visibility at build time.
        config.initialize();
        return config;
    }

    /** The detail view and the stack trace panel below the table. */
    protected void initComponents() {
        // The detail view sits at the top of the lower panel; the stack trace panel, when
        // supported, takes BorderLayout's default center.
        lowerPanel.add(detailView, BorderLayout.NORTH);
        if (supportsStackTraces())
            lowerPanel.add(stackTracePanel);
        // Without a split pane, only the table pane goes into a card, through
        // registerTreeTableCard.
        if (usesSplitPane()) {
            viewSplit.setTopComponent(treeTablePane);
            viewSplit.setBottomComponent(lowerPanel);
        }
    }

    /** The table becomes the card of the name; with a split pane, that is SPLIT_CARD. */
    protected void registerTreeTableCard(String name) {
        if (usesSplitPane())
            cards.add(viewSplit, SPLIT_CARD);
        else
            cards.add(treeTablePane, name);
        // This becomes the card that onShow restores: the given name without a split pane,
        // SPLIT_CARD with one.
        currentCard = usesSplitPane() ? SPLIT_CARD : name;
    }

    protected void addNoticePanel(JComponent notice, String key) {
        cards.add(notice, key);
    }

    public void showCard(String key) {
        // Recorded so that showing the panel again returns to this card.
        currentCard = key;
        ((CardLayout) cards.getLayout()).show(cards, key);
    }

    public String getCurrentCard() {
        return currentCard;
    }

    protected void fillViewMenu(ActionMenu menu) {
    }

    protected void fillToolBar(ActionToolBar toolBar) {
        // exportAction is non-null only when supportsExport() was true during createActions.
        if (exportAction != null)
            toolBar.insertAction(exportAction, ActionToolBar.EXPORT_GROUP);
    }

    protected boolean supportsStackTraces() {
        return false;
    }

    protected boolean usesSplitPane() {
        return false;
    }

    public TreeTable getTreeTable() {
        return treeTable;
    }

    public TreeTablePane getTreeTablePane() {
        return treeTablePane;
    }

    public DetailPanel getDetailView() {
        return detailView;
    }

    public ViewSplit getViewSplit() {
        return viewSplit;
    }

    protected JPanel getStackTracePanel() {
        return stackTracePanel;
    }

    protected JPanel getLowerPanel() {
        return lowerPanel;
    }

    @SuppressWarnings("unchecked")
    protected <M extends BaseTreeModel> M getTypedModel() {
        return (M) model;
    }

    /** The model that the view shows now, which the export writes. */
    protected BaseTreeModel getActiveModel() {
        return model;
    }

    public void valueChanged(ListSelectionEvent e) {
        // getSelectedRow() is -1 when nothing is selected, so the stack trace panel is enabled
        // only while a row is selected.
        setSelectionActive(treeTable.getSelectedRow() > -1);
    }

    /** The stack traces are shown while a row is selected. */
    protected void setSelectionActive(boolean selectionActive) {
        stackTracePanel.setEnabled(selectionActive);
    }

    protected void updateActions() {
        // Export is enabled only when the active model has at least one row. This runs at the end
        // of build and on every ProfilerContext action event.
        if (exportAction != null)
            exportAction.setEnabled(getActiveModel().getRowCount() > 0);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The listener is registered only while the panel is displayable, so the context stops
        // calling it once the panel is removed.
        ProfilerContext.getInstance().addActionListener(actionRefresher);
    }

    @Override
    public void removeNotify() {
        // Unregisters before the superclass tears down, mirroring addNotify.
        ProfilerContext.getInstance().removeActionListener(actionRefresher);
        super.removeNotify();
    }

    /** A row of the node. */
    protected Row createRow(Object node, BaseTreeModel model) {
        return new TreeTableRow(node);
    }

    public boolean supportsExport() {
        return false;
    }

    protected boolean supportsExportFormat(ExportFormat format) {
        // XML stays off unless a subclass allows it.
        return format == ExportFormat.CSV || format == ExportFormat.HTML;
    }

    private void showExportDialog() {
        List<ExportFormat> formats = new ArrayList<>();
        for (ExportFormat format : ExportFormat.values()) {
            if (supportsExportFormat(format))
                formats.add(format);
        }
        // Offers only the supported formats and preselects the first; cancelling returns null.
        ExportFormat format = (ExportFormat) JOptionPane.showInputDialog(this, "Format:", "Export", JOptionPane.PLAIN_MESSAGE,
            null, formats.toArray(), formats.get(0));
        JFileChooser chooser = new JFileChooser();
        // Suggests the view id with the format's extension, for example treeTable.csv.
        chooser.setSelectedFile(new File(getViewId() + "." + (format == null ? "" : format.getExtension())));
        // When no format was chosen, the short-circuit skips the save dialog and nothing is
        // written.
        if (format != null && chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                export(chooser.getSelectedFile(), format);
            } catch (IOException x) {
                // Write errors, including a file that cannot be opened, are shown by their message
                // and not passed on.
                JOptionPane.showMessageDialog(this, x.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the rows of the active model with their visible columns; the rows below others are
     * indented (CSV, HTML) or have their level (XML).
     */
    public void export(File file, ExportFormat format) throws IOException {
        BaseTreeModel model = getActiveModel();
        // Writes UTF-8; try-with-resources closes the writer even when writing fails.
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            if (format == ExportFormat.XML)
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + getViewId() + ">");
            else if (format == ExportFormat.HTML)
                out.println("<html><body><table>");
            List<String> header = new ArrayList<>();
            for (int c = 0; c < model.getColumnCount(); c++)
                header.add(model.getColumnName(c));
            // XML gets no header line; each cell carries its column name as an attribute instead.
            if (format != ExportFormat.XML)
                out.println(line(header, format, "th"));
            for (int r = 0; r < model.getRowCount(); r++) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < model.getColumnCount(); c++)
                    cells.add((c == 0 && format != ExportFormat.XML ? "  ".repeat(model.getLevel(r)) : "") + model.getValueAt(r, c));
                if (format == ExportFormat.XML) {
                    out.print("  <row level=\"" + model.getLevel(r) + "\">");
                    for (int c = 0; c < cells.size(); c++)
                        out.print("<cell name=\"" + escape(header.get(c)) + "\">" + escape(cells.get(c)) + "</cell>");
                    out.println("</row>");
                } else {
                    out.println(line(cells, format, "td"));
                }
            }
            // Closes the XML root or the HTML document; a CSV file ends with an empty line.
            out.println(format == ExportFormat.XML ? "</" + getViewId() + ">" : format == ExportFormat.HTML ? "</table></body></html>" : "");
        }
    }

    private static String line(List<String> cells, ExportFormat format, String tag) {
        // HTML rows start with <tr>. CSV rows start empty, so the first cell gets no leading
        // comma.
        StringBuilder line = new StringBuilder(format == ExportFormat.HTML ? "<tr>" : "");
        for (String cell : cells) {
            // HTML cells are escaped. CSV cells are quoted with inner quotes doubled, so the cells
            // a and b"c give "a","b""c".
            if (format == ExportFormat.HTML)
                line.append('<').append(tag).append('>').append(escape(cell)).append("</").append(tag).append('>');
            else
                line.append(line.length() > 0 ? "," : "").append('"').append(cell.replace("\"", "\"\"")).append('"');
        }
        return line.append(format == ExportFormat.HTML ? "</tr>" : "").toString();
    }

    private static String escape(String text) {
        // Ampersands are replaced first, so the & of the entities added afterwards is not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The view shows. */
    protected void onShow() {
        // Re-shows the card last registered or chosen; before any card is set, it does nothing.
        if (currentCard != null)
            showCard(currentCard);
    }

    /** The view was navigated to (true) or away from. */
    public void onNavigation(boolean navigatedToView) {
    }

    /** Whether a change in the named tab concerns the view. */
    public boolean isInterestedIn(String tabName) {
        // Compares the tab name with the view id, which is "treeTable" unless a subclass overrides
        // getViewId.
        return tabName.equals(getViewId());
    }

    /** Called before the view's data is read again. */
    public void prepareRefresh() {
    }

    /**
     * The split pane of the table and the details; collapsed while the details have no height.
     */
    public static class ViewSplit extends JSplitPane {
        public ViewSplit() {
            super(JSplitPane.VERTICAL_SPLIT);
            // The table gets 70 percent of any extra height and the details get the rest; the
            // one-touch arrows let either side collapse.
            setResizeWeight(0.7);
            setOneTouchExpandable(true);
        }

        public boolean isCollapsed() {
            // Counts as collapsed when there is no bottom component or its height is zero, as
            // after a one-touch collapse.
            return getBottomComponent() == null || getBottomComponent().getHeight() == 0;
        }
    }
}
