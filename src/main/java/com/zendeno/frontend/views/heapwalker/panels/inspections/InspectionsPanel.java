package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.frontend.views.heapwalker.HeapModel;

import java.awt.Component;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The inspections that apply to the heap snapshot, by category, with what each one finds, its
 * cutoff and threshold.
 */
public class InspectionsPanel extends JSplitPane {
    private final JEditorPane details = new JEditorPane("text/html", "");

    public InspectionsPanel(HeapModel model) {
        SnapshotOptions options = model.getSnapshot().getOptions();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (InspectionCategory category : InspectionCategory.values()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new InspectionNode(category, List.of()));
            for (InspectionType type : InspectionType.values())
                if (type.getCategory() == category && type.appliesTo(options))
                    node.add(new DefaultMutableTreeNode(type));
            if (node.getChildCount() > 0)
                root.add(node);
        }
        JTree tree = new JTree(root);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                Object object = ((DefaultMutableTreeNode) value).getUserObject();
                if (object instanceof InspectionNode) {
                    setText(((InspectionNode) object).getTitle());
                    setIcon(((InspectionNode) object).getIcon(expanded));
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            Object object = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
            details.setText(object instanceof InspectionType ? describe((InspectionType) object) : "<h3>" + ((InspectionNode) object).getTitle() + "</h3>");
        });
        details.setEditable(false);
        setLeftComponent(new JScrollPane(tree));
        setRightComponent(new JScrollPane(details));
        setDividerLocation(380);
    }

    private static String describe(InspectionType type) {
        StringBuilder html = new StringBuilder("<h3>").append(type).append("</h3><p><i>").append(type.getCategory()).append("</i></p><p>")
                .append(type.getDescription()).append("</p><p>");
        if (type.getCutoffPercent() > 0)
            html.append("Cutoff: ").append(type.getCutoffPercent()).append(" %<br>");
        html.append("Threshold for the ").append(type.getSizeLabel()).append(": ").append(type.getThreshold()).append("<br>");
        html.append(type.hasSizeColumn() ? "With" : "Without").append(" a size column, ");
        return html.append(type.isInstanceBased() ? "instance based" : "by references").append("</p>").toString();
    }
}
