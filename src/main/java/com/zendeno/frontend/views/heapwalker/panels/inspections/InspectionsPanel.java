/*
 * Lists the inspection types that apply to the snapshot's options in a tree of categories. For the
 * selected type it shows an HTML description, an editor for its content's option and a Calculate
 * button. select creates the type's content once and keeps it, builds the editor, and sets apply,
 * a callback that copies the edited value into the content. calculate runs apply, compiles custom
 * snippets, builds an InspectionObjectSet on the current set, pushes it into the heap walker's
 * history and switches to the classes tab. Errors from calculating appear in red below the button.
 */
package com.zendeno.frontend.views.heapwalker.panels.inspections;

import com.zendeno.core.data.ArrayKind;
import com.zendeno.core.heap.SnapshotOptions;
import com.zendeno.core.heap.selection.sets.InspectionObjectSet;
import com.zendeno.frontend.views.heapwalker.HeapWalker;
import com.zendeno.frontend.views.heapwalker.panels.inspections.content.Inspection;
import com.zendeno.frontend.views.heapwalker.steps.InspectionStep;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The inspections that apply to the heap snapshot, by category, with what each one finds, its
 * cutoff and threshold; the selected one, with the options of its content, is calculated on the
 * current object set and gives the next object set.
 */
public class InspectionsPanel extends JSplitPane {
    private final JEditorPane details = new JEditorPane("text/html", "");
    private final HeapWalker heapWalker;
    /**
     * One content per type is created on first selection and reused, so an edited option survives
     * switching to another type and back.
     */
    private final Map<InspectionType, Inspection> contents = new HashMap<>();
    private final JPanel editor = new JPanel(new BorderLayout());
    private final JButton calculate = new JButton("Calculate");
    private final JTextArea message = new JTextArea();
    private InspectionType type;
    private Inspection content;
    /**
     * Writes the editor's value into content. select always sets it, as a no-op when there is no
     * editor, so calculate can run it unconditionally.
     */
    private Runnable apply;

    public InspectionsPanel(HeapWalker heapWalker) {
        this.heapWalker = heapWalker;
        SnapshotOptions options = heapWalker.getModel().getSnapshot().getOptions();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (InspectionCategory category : InspectionCategory.values()) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new InspectionNode(category, List.of()));
            // Types keep their enum order within a category, and only those that apply to the
            // snapshot's options are added.
            for (InspectionType type : InspectionType.values())
                if (type.getCategory() == category && type.appliesTo(options))
                    node.add(new DefaultMutableTreeNode(type));
            // A category with no applicable type is left out of the tree.
            if (node.getChildCount() > 0)
                root.add(node);
        }
        JTree tree = new JTree(root);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // getRowCount grows as each category expands and its types appear as leaf rows, so by the
        // end every category is expanded.
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                Object object = ((DefaultMutableTreeNode) value).getUserObject();
                // Only category nodes need custom text and an icon; type leaves keep the default
                // renderer, which shows the type's toString.
                if (object instanceof InspectionNode) {
                    setText(((InspectionNode) object).getTitle());
                    setIcon(((InspectionNode) object).getIcon(expanded));
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            Object object = ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
            // A type gets its full description and a category only its title as a heading.
            // Selecting a category also clears the type and disables Calculate.
            details.setText(object instanceof InspectionType ? describe((InspectionType) object) : "<h3>" + ((InspectionNode) object).getTitle() + "</h3>");
            select(object instanceof InspectionType ? (InspectionType) object : null);
        });
        details.setEditable(false);
        message.setEditable(false);
        message.setForeground(Color.RED);
        calculate.setEnabled(false);
        calculate.addActionListener(e -> calculate());
        JPanel right = new JPanel(new BorderLayout()), south = new JPanel(new BorderLayout()), buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(calculate);
        south.add(editor, BorderLayout.NORTH);
        south.add(buttons);
        south.add(message, BorderLayout.SOUTH);
        right.add(new JScrollPane(details));
        right.add(south, BorderLayout.SOUTH);
        setLeftComponent(new JScrollPane(tree));
        setRightComponent(right);
        setDividerLocation(380);
    }

    /**
     * Shows the options of the inspection's content, if it holds any.
     */
    private void select(InspectionType type) {
        this.type = type;
        editor.removeAll();
        message.setText("");
        calculate.setEnabled(type != null);
        content = type == null ? null : contents.computeIfAbsent(type, t -> {
            try {
                // The content class needs an accessible no-argument constructor. A reflection
                // failure surfaces as an IllegalStateException from the selection listener, not in
                // the message area.
                return t.getContentClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        apply = () -> {
        };
        // With no option there is no editor. With choices a combo box is shown; otherwise a text
        // area holds the option's text.
        if (content != null && content.getOption() != null) {
            if (content.getChoices() != null) {
                JComboBox<Object> choices = new JComboBox<>(content.getChoices());
                choices.setSelectedItem(content.getOption());
                choices.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                        // ArrayKind values are shown by their type name, and anything else by its
                        // own toString.
                        return super.getListCellRendererComponent(list, value instanceof ArrayKind ? ((ArrayKind) value).getTypeName() : value, index, selected, focus);
                    }
                });
                apply = () -> content.setOption(choices.getSelectedItem());
                editor.add(choices, BorderLayout.WEST);
            } else {
                JTextArea text = new JTextArea(content.getOption().toString(), 5, 60);
                text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                apply = () -> content.setOption(text.getText());
                editor.add(new JScrollPane(text));
            }
        }
        // The editor's children changed, so it has to be laid out and painted again.
        editor.revalidate();
        editor.repaint();
    }

    /**
     * Calculates the selected inspection on the current object set; a custom snippet is compiled
     * first.
     */
    private void calculate() {
        message.setText("");
        try {
            // apply must run first so that the value read next is the edited one.
            apply.run();
            Object value = content.getOption();
            // Custom filters compile to a snippet returning boolean and custom groupings to one
            // returning String. A snippet that does not compile throws with the compiler's
            // messages, which end up in the message area.
            if (type == InspectionType.CUSTOM_FILTER || type == InspectionType.CUSTOM_GROUPING)
                value = Snippets.compile((String) value, type == InspectionType.CUSTOM_FILTER ? "boolean" : "String");
            InspectionObjectSet result = new InspectionObjectSet(heapWalker.getObjectSet(), type.getCoreType(), value, type.getCutoffPercent(), type.getThreshold());
            // Calculating here, inside the try, means a failing inspection throws before its
            // result enters the history.
            result.getObjects(heapWalker.getModel().getSnapshot());
            // The step carries no group name; InspectionGroupsPanel passes one when a single group
            // is picked.
            heapWalker.showObjectSet(result, new InspectionStep(type, null, heapWalker.getModel()));
            heapWalker.showClasses();
        } catch (Exception e) {
            message.setText(e.getMessage());
        }
    }

    private static String describe(InspectionType type) {
        StringBuilder html = new StringBuilder("<h3>").append(type).append("</h3><p><i>").append(type.getCategory()).append("</i></p><p>")
                .append(type.getDescription()).append("</p><p>");
        // The cutoff line appears only for a positive cutoff, for example "Cutoff: 5 %" for 5. The
        // threshold line always appears.
        if (type.getCutoffPercent() > 0)
            html.append("Cutoff: ").append(type.getCutoffPercent()).append(" %<br>");
        html.append("Threshold for the ").append(type.getSizeLabel()).append(": ").append(type.getThreshold()).append("<br>");
        html.append(type.hasSizeColumn() ? "With" : "Without").append(" a size column, ");
        return html.append(type.isInstanceBased() ? "instance based" : "by references").append("</p>").toString();
    }
}
