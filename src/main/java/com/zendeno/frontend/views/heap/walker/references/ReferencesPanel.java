/*
 * Shows the heap walker's current object set in a table, largest retained size first and at most
 * 1000 rows, with a tree of the outgoing or incoming references of the selected rows below it.
 * objectSetChanged refills the row array, refreshes the table and selects the first row. The
 * table's selection listener then passes the selected rows' objects to ReferenceModel.showObjects.
 * The tree reports each will-expand event to the same model, which loads the expanding node's
 * children at that moment. The toolbar toggles id display and declaring classes, sends the tree's
 * selected objects (else the selected rows' objects) to the heap walker's graph, and exports the
 * tree from its root to a file.
 */
package com.zendeno.frontend.views.heap.walker.references;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.app.ProfilerContext;
import com.zendeno.core.data.HeapObject;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.frontend.graph.actions.GraphActionRegistrar;
import com.zendeno.frontend.graph.tree.AbstractNodeRenderer;
import com.zendeno.frontend.graph.tree.FieldNodeRenderer;
import com.zendeno.frontend.graph.tree.FieldValueNode;
import com.zendeno.frontend.graph.tree.HeapObjectNode;
import com.zendeno.frontend.graph.tree.RetainedSizeCellRenderer;
import com.zendeno.frontend.ui.base.views.MapExportable;
import com.zendeno.frontend.ui.base.views.tooltips.TooltipBuilder;
import com.zendeno.frontend.views.heap.walker.references.model.ReferenceModel;
import com.zendeno.frontend.views.heapwalker.HeapWalker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The objects of the heap walker's current object set, the biggest first, and the tree of the
 * outgoing or incoming references of the selected ones.
 */
public class ReferencesPanel extends JPanel {
    /**
     * Caps the table rows: of 5000 objects only the 1000 with the largest retained sizes are
     * listed, and the label reads "The biggest 1000 of 5000 objects".
     */
    private static final int MAX_OBJECTS = 1000;
    /**
     * The order must match getValueAt: column 0 holds the label and id, 1 the shallow size and 2
     * the retained size; every column from 1 on gets the size renderer.
     */
    private static final String[] COLUMNS = {"Object", "Shallow Size", "Retained Size"};

    private final HeapWalker heapWalker;
    private final ReferenceModel model;
    private final TreeRenderer renderer;
    private final JTree tree;
    private final JLabel count = new JLabel();
    /**
     * Snapshot indices of the listed objects, in table row order; empty until objectSetChanged, so
     * the table starts with no rows. Each row lookup goes through this array, so it must be
     * replaced before the table is told its data changed.
     */
    private int[] objects = new int[0];
    private final AbstractTableModel tableModel = new AbstractTableModel() {
        public int getRowCount() {
            return objects.length;
        }

        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        public Object getValueAt(int row, int column) {
            // Each cell is resolved from the snapshot on every call; nothing is cached per row.
            HeapObject object = heapWalker.getModel().getSnapshot().getObject(objects[row]);
            // Sizes are returned as numbers so that the size renderer can format them; only column
            // 0 is built as text.
            return column == 0 ? object.getLabel(true) + " " + heapWalker.getModel().getIdText(object) : column == 1 ? object.getShallowSize() : object.getRetainedSize();
        }
    };
    private final JTable table = new JTable(tableModel);

    public ReferencesPanel(HeapWalker heapWalker, boolean incoming) {
        super(new BorderLayout());
        this.heapWalker = heapWalker;
        model = new ReferenceModel(heapWalker.getModel(), incoming);
        renderer = new TreeRenderer();
        tree = new JTree(model) {
            /**
             * Explains the icons of the row under the mouse.
             */
            @Override
            public String getToolTipText(MouseEvent e) {
                // No row under the mouse means no tooltip.
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null)
                    return null;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                // Renders the node and throws the component away, so that the renderer's state
                // describes this row before its icons and tooltip text are read.
                renderer.getTreeCellRendererComponent(this, node, false, isExpanded(path), node.isLeaf(), getRowForPath(path), false);
                Set<Object> icons = new HashSet<>();
                renderer.collectIcons(node, icons);
                TooltipBuilder builder = new TooltipBuilder(icons);
                renderer.decorateTooltip(builder);
                return builder.toHtml();
            }
        };
        // The root only holds the selected objects; with it hidden they appear as top-level nodes,
        // and root handles let them expand.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(renderer);
        // The model loads a node's children before the expansion is shown, replacing its
        // placeholder.
        tree.addTreeWillExpandListener(model);
        // Without this registration Swing never asks getToolTipText for a tooltip.
        ToolTipManager.sharedInstance().registerComponent(tree);
        // Starts at 1 so that the label column keeps the default renderer.
        for (int column = 1; column < COLUMNS.length; column++)
            table.getColumnModel().getColumn(column).setCellRenderer(new RetainedSizeCellRenderer(heapWalker.getModel().getIdFormatter()));
        table.getColumnModel().getColumn(0).setPreferredWidth(500);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Ignores intermediate events while a selection is dragged, so the tree is rebuilt
            // once, for the final selection.
            if (!e.getValueIsAdjusting())
                model.showObjects(getSelectedRowObjects());
        });

        GraphActionRegistrar showInGraph = new GraphActionRegistrar();
        // Tree selection takes priority over table selection; see getSelectedObjects.
        showInGraph.setHandler(e -> heapWalker.showInGraph(getSelectedObjects()));
        JCheckBox ids = new JCheckBox("Object IDs", true);
        ids.addActionListener(e -> model.setShowIds(ids.isSelected()));
        JCheckBox declaringClasses = new JCheckBox("Declaring classes");
        declaringClasses.addActionListener(e -> {
            // The setting lives in the session settings rather than in the model, so the loaded
            // nodes are refreshed to show it.
            ProfilerContext.getInstance().getSessionSettings().getHeapWalkerSettings().setShowDeclaringClass(declaringClasses.isSelected());
            model.refreshNodes();
        });
        JButton export = new JButton("Export ...");
        export.addActionListener(e -> export());
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : new Component[]{count, new JButton(showInGraph), ids, declaringClasses, export})
            toolBar.add(c);
        add(toolBar, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(tree));
        // The table gets the top 220 pixels; the tree gets the rest.
        split.setDividerLocation(220);
        add(split);
    }

    /**
     * The objects of the selected tree nodes, else those of the selected rows.
     */
    private List<HeapObject> getSelectedObjects() {
        // Null when nothing is selected in the tree, which falls back to the table rows. A tree
        // selection holding only non-object nodes, or nodes without an object, gives an empty list
        // and no fallback.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null)
            return Arrays.stream(paths).map(TreePath::getLastPathComponent).filter(n -> n instanceof HeapObjectNode)
                    .map(n -> ((HeapObjectNode) n).getObject()).filter(o -> o != null).toList();
        return getSelectedRowObjects();
    }

    private List<HeapObject> getSelectedRowObjects() {
        // Maps the selected row indices straight into the objects array, in selection order.
        return Arrays.stream(table.getSelectedRows()).mapToObj(r -> heapWalker.getModel().getSnapshot().getObject(objects[r])).toList();
    }

    /**
     * Lists the biggest objects of the current object set and selects the first.
     */
    public void objectSetChanged() {
        HeapSnapshot snapshot = heapWalker.getModel().getSnapshot();
        int[] all = heapWalker.getObjectSet().getObjects(snapshot);
        // Sorts by the negated retained size, so the order is descending: retained sizes 10, 300
        // and 40 are listed as 300, 40, 10. Boxing is needed for the comparator, and the cap is
        // applied after sorting.
        objects = Arrays.stream(all).boxed().sorted(Comparator.comparingLong(i -> -snapshot.getRetainedSize(i)))
                .limit(MAX_OBJECTS).mapToInt(Integer::intValue).toArray();
        // When nothing was cut off the label shows only the total, for example "42 objects".
        count.setText(all.length > objects.length ? "The biggest " + objects.length + " of " + all.length + " objects" : all.length + " objects");
        // The table is refreshed before the selection is made, so that row 0 exists when it is
        // selected.
        tableModel.fireTableDataChanged();
        // For an empty set no row is selected.
        if (objects.length > 0)
            table.setRowSelectionInterval(0, 0);
    }

    private void export() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                // Files.writeString creates the chosen file or truncates it if it exists.
                Files.writeString(chooser.getSelectedFile().toPath(), MapExportable.export((DefaultMutableTreeNode) model.getRoot()));
            } catch (IOException x) {
                // A failed write is only reported in a dialog; the export is not retried.
                JOptionPane.showMessageDialog(this, x.getMessage(), "Export", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Icon, reference, object and retained size in columns; field values as "name = value".
     */
    private class TreeRenderer extends AbstractNodeRenderer {
        /**
         * Field value rows are drawn entirely by this renderer; see renderNode.
         */
        private final FieldNodeRenderer fieldRenderer = new FieldNodeRenderer(heapWalker.getModel());

        TreeRenderer() {
            // Four column texts: 0 icon, 1 value, 2 label and 3 retained size, matching the
            // getters below.
            super(heapWalker.getModel(), model, 4);
        }

        protected int getIconColumn() {
            return 0;
        }

        protected int getValueColumn() {
            return 1;
        }

        protected int getLabelColumn() {
            return 2;
        }

        protected boolean isShowingIds() {
            return model.isShowingIds();
        }

        @Override
        protected Component renderNode(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (value instanceof FieldValueNode)
                return fieldRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // Blanks every column text first, so any column this row does not set stays empty.
            String[] texts = getColumnTexts();
            Arrays.fill(texts, "");
            // An object node with no object yet gets no size column.
            if (value instanceof HeapObjectNode && ((HeapObjectNode) value).getObject() != null) {
                // The size goes into column 3 as styled text in gray, after two non-breaking
                // spaces.
                StringBuilder size = new StringBuilder("\u00a0\u00a0{(retained ");
                heapWalker.getModel().getIdFormatter().appendSize(((HeapObjectNode) value).getObject().getRetainedSize(), size);
                texts[3] = StyledLabelUtil.toStyledText(size.append("):f:(128,128,128)}").toString());
            } else if (value instanceof PlaceholderNode) {
                texts[getLabelColumn()] = value.toString();
            }
            // The base renderer draws the columns from the texts prepared above.
            return super.renderNode(tree, value, selected, expanded, leaf, row, hasFocus);
        }
    }
}
