/*
 * Shows a heap histogram as a table of classes, or of packages that open to their classes. A
 * toolbar reloads, groups, sorts by instance count and filters by name, and a line below gives the
 * totals. Data comes from a SessionController through loadFrom into the AllocationFilter. Then
 * updateRows passes the subclass's selected and visible objects to the row model and redraws the
 * table. The row model is replaced by updateModel only when the grouping changes; the other
 * settings just redo the rows. Subclasses supply the data type, columns, table models, row sources
 * and the reload, and the first showing loads data when none is loaded yet.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.config.data.types.ObjectDataType;
import com.zendeno.core.comm.commands.TelemetryData;
import com.zendeno.core.data.HeapAggregate;
import com.zendeno.core.data.HeapGroup;
import com.zendeno.core.model.options.LivenessType;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.model.objects.ObjectTableModel;
import com.zendeno.frontend.ui.view.ViewHost;
import com.zendeno.frontend.ui.view.table.ColumnBuilder;
import com.zendeno.frontend.ui.view.table.OwnerNode;
import com.zendeno.frontend.ui.view.table.RowSource;
import com.zendeno.frontend.ui.view.table.columns.ColumnDef;
import com.zendeno.frontend.ui.view.table.columns.ColumnGroup;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.allocation.filters.AllocationFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.table.TableModel;

/**
 * A view of the classes of objects with their instance counts and sizes, flat or grouped by
 * package, largest first, filtered by class name, with the totals below. The data is loaded when
 * the view is first shown and again on Reload.
 */
public abstract class ObjectView<W extends ProfilerWindow> extends JPanel implements ViewHost<W>, ViewContext, OwnerNode, HeapGroup.TableModelFactory {
    /**
     * Supplies the window through getWindow and getProfilerWindow.
     */
    private final ViewContext context;
    /**
     * Holds both the loaded objects and the name filter text; its objects are null until data is
     * loaded and again after clearData, and the view reads null as nothing loaded.
     */
    private final AllocationFilter dataFilter = new AllocationFilter();
    /**
     * Indents four spaces per tree level, then marks groups with a down arrow when expanded and a
     * right arrow when collapsed; a collapsed package at level 1 reads four spaces, the right
     * arrow and the name resolved through the window's heap settings.
     */
    private final ColumnDef nameColumn = new ColumnDef("Name", String.class, (window, row) -> "    ".repeat(row.getLevel())
            + (row.isExpandable() ? (row.isExpanded() ? "\u25bc " : "\u25b6 ") : "") + row.getObject().getName(window.getHeapSettings().getResolver()));
    private final ColumnDef sizeColumn = new ColumnDef("Size (bytes)", Long.class, (window, row) -> row.getObject().getShallowSize());
    private final ColumnDef countColumn = new ColumnDef("Instance Count", Long.class, (window, row) -> row.getObject().getInstanceCount());
    /**
     * Shared by the toolbar button and getLinkedView; refresh disables it and setRefreshEnabled
     * turns it back on.
     */
    private final Action reloadAction = new AbstractAction("Reload") {
        @Override
        public void actionPerformed(ActionEvent e) {
            refresh();
        }
    };
    private final JToggleButton groupButton = new JToggleButton("Group by package");
    private final JToggleButton countButton = new JToggleButton("Sort by instance count");
    private final JTextField filterField = new JTextField(20);
    private final JLabel totalLabel = new JLabel(" ");
    private final ArrayAllocationWarning warning = new ArrayAllocationWarning();
    private final List<ColumnDef> columns;
    private final ObjectTableModel tableModel;
    private final JTable table;
    private final RecordingOptionsLabel recordingLabel;
    /**
     * Null until updateModel runs at the end of the constructor, and replaced whenever the
     * grouping changes.
     */
    private AllocationTreeModel model;
    private ViewType viewType;

    protected ObjectView(ViewContext context) {
        super(new BorderLayout());
        this.context = context;
        // The columns must exist before the table model takes them, and the table must exist
        // before the model configures it.
        columns = createColumnBuilder().getColumns();
        tableModel = createModel();
        tableModel.setColumns(columns);
        table = new JTable(tableModel);
        table.setName("objects");
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 below the last row; toggle reports whether a row opened or
                // closed, and only then is the table redrawn.
                if (row >= 0 && model.toggle(row))
                    tableModel.fireTableDataChanged();
            }
        });
        recordingLabel = new RecordingOptionsLabel((ViewHost) this);
        recordingLabel.updateLabel();
        groupButton.setName("groupByPackage");
        // Grouping needs a different row source, while counting instances needs only the rows
        // redone, so the two buttons call different methods.
        groupButton.addActionListener(e -> updateModel());
        countButton.setName("countInstances");
        countButton.addActionListener(e -> updateRows());
        filterField.setName("filter");
        // The filter text is applied when Enter is pressed in the field, not on each keystroke.
        filterField.addActionListener(e -> {
            dataFilter.setText(filterField.getText());
            updateRows();
        });
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(reloadAction).setName("reload");
        toolBar.add(groupButton);
        toolBar.add(countButton);
        toolBar.addSeparator();
        toolBar.add(new JLabel("View filter: "));
        toolBar.add(filterField);
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        for (JComponent component : new JComponent[] {toolBar, recordingLabel, warning}) {
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
            header.add(component);
        }
        totalLabel.setName("total");
        add(header, BorderLayout.NORTH);
        add(new JScrollPane(table));
        add(totalLabel, BorderLayout.SOUTH);
        // Runs only after the table exists because the new model configures it; with no data
        // loaded yet the total stays blank.
        updateModel();
        addHierarchyListener(e -> {
            // Reacts only when the showing state changes and the view is now showing; the listener
            // is attached on each such showing, and data is fetched only if none is loaded.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                attachListener();
                if (dataFilter.getObjects() == null)
                    refresh();
            }
        });
    }

    /** Shows the objects of the view's type that the controller has loaded. */
    public void loadFrom(SessionController controller) {
        // The subclass's data type and the liveness from getRootFilter go to the controller.
        dataFilter.setObjects(controller.getObjects(getDataType(), getRootFilter()));
        // The array warning is updated from the window before the rows are rebuilt.
        warning.updateWarnings(getWindow());
        updateRows();
    }

    private void updateModel() {
        // A model whose grouping already matches the button is kept, so only a toggle of Group by
        // package builds a new one.
        if (model != null && model.isGroupedByPackage() == shouldGroupByPackage())
            return;
        // Grouped views take the filtered row source and flat ones the unfiltered; either must be
        // an AllocationTreeModel or the cast throws.
        model = (AllocationTreeModel) (shouldGroupByPackage() ? getFilteredRowSource() : getUnfilteredRowSource());
        model.configure(table);
        tableModel.setSource(model);
        updateRows();
    }

    private void updateRows() {
        // The model takes the grouping and the subclass's selected and visible objects, and is
        // reset before the table is told to redraw.
        model.updateObjects(shouldGroupByPackage(), getSelectedObjects(), getVisibleObjects());
        model.reset();
        tableModel.fireTableDataChanged();
        // Null objects mean nothing is loaded, so no total is shown.
        if (dataFilter.getObjects() == null) {
            totalLabel.setText(" ");
            return;
        }
        // For example, 1,234 classes summing to 5,678,901 bytes read "1,234 classes, total size
        // (bytes): 5,678,901", with digits grouped by the default locale.
        String total = String.format("%,d classes, total %s: %,d", getCount(), isCountingInstances() ? "instance count" : "size (bytes)", model.getTotalSize());
        TelemetryData.TelemetryEntry sample = getWindow().getSessionController().getLastSample();
        if (sample != null)
            total += String.format("; heap used: %,d of %,d kB", (sample.getHeapSize() - sample.getFreeHeap()) / 1024, sample.getHeapSize() / 1024);
        totalLabel.setText(total);
    }

    public void refresh() {
        // Reload stays disabled until setRefreshEnabled(true) is called.
        setRefreshEnabled(false);
        reloadData();
    }

    protected void setRefreshEnabled(boolean enabled) {
        reloadAction.setEnabled(enabled);
    }

    protected void clearData() {
        // Dropping the objects blanks the total and makes the next showing of the view load again.
        dataFilter.setObjects(null);
        updateRows();
    }

    public AllocationFilter getDataFilter() {
        return dataFilter;
    }

    /** The filter of the names that the view shows. */
    public AllocationFilter getFilterState() {
        // Returns the same filter as getDataFilter.
        return dataFilter;
    }

    public boolean shouldGroupByPackage() {
        return groupButton.isSelected();
    }

    @Override
    public boolean isCountingInstances() {
        return countButton.isSelected();
    }

    public ColumnDef getNameColumn() {
        return nameColumn;
    }

    public ColumnDef getSizeColumn() {
        return sizeColumn;
    }

    public ColumnDef getCountColumn() {
        return countColumn;
    }

    /** None: the heap histogram has no retained sizes. */
    public ColumnDef getRetainedColumn() {
        return null;
    }

    /** None: the rows themselves are grouped. */
    public ColumnGroup getGroupColumn() {
        return null;
    }

    /** None beyond the columns of every view of objects. */
    public ColumnDef getDefaultColumn() {
        return null;
    }

    /** A table model of the nodes of a group, with the view's columns. */
    @Override
    public TableModel create(ArrayList<HeapAggregate> nodes) {
        // Each group gets its own table model with the view's columns; its rows are flat, without
        // parent and not expandable, and each refers to the model current when that row is built.
        ObjectTableModel nodeModel = createModel();
        nodeModel.setColumns(columns);
        nodeModel.setSource(new RowSource() {
            @Override
            public int getRowCount() {
                return nodes.size();
            }

            @Override
            public TreeRow getTreeRow(int row) {
                return new TreeRow(model, nodes.get(row), null, false);
            }
        });
        return nodeModel;
    }

    protected void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public ViewType getViewType() {
        return viewType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public W getWindow() {
        // The cast is unchecked: nothing here checks that the context's window is a W.
        return (W) context.getProfilerWindow();
    }

    @Override
    public JComponent getView() {
        return this;
    }

    @Override
    public ProfilerWindow getProfilerWindow() {
        return context.getProfilerWindow();
    }

    /** Reload, which reads the heap as it is now. */
    @Override
    public Action getLinkedView() {
        return reloadAction;
    }

    public abstract boolean isVisibleFor(String name);

    public abstract boolean isGroupable();

    protected abstract void attachListener();

    /**
     * Called by refresh once Reload has been disabled.
     */
    protected abstract void reloadData();

    /**
     * Passed with getVisibleObjects to the row model on each updateRows.
     */
    protected abstract Set<HeapAggregate> getSelectedObjects();

    protected abstract Set<HeapAggregate> getVisibleObjects();

    protected abstract ObjectTableModel createModel();

    protected abstract ObjectDataType getDataType();

    protected abstract LivenessType getRootFilter();

    /**
     * The class count shown in the total line.
     */
    public abstract int getCount();

    protected abstract ColumnBuilder createColumnBuilder();

    /**
     * Used while grouping by package; getUnfilteredRowSource serves the flat view.
     */
    protected abstract RowSource getFilteredRowSource();

    protected abstract RowSource getUnfilteredRowSource();
}
