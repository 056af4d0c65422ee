package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal dialog that lists items for the user to select; select shows it.
 */
public class ListSelectionDialog<T> extends JDialog {
    private final Component parent;
    private JList<T> list;
    private JButton okButton;
    private JButton cancelButton;
    private JButton selectAllButton;
    private List<T> selection;

    /**
     * @param parent the component over which the dialog opens, null for the owner
     */
    public ListSelectionDialog(OwnerFrame owner, Component parent, String title, String label, int width, int height) {
        // Modal, so setVisible in select blocks until the dialog is disposed.
        super(owner, title, true);
        this.parent = parent;
        // Components must exist before actions are added to them; both run in the constructor,
        // before a subclass's own field initializers.
        initComponents();
        initActions();
        // Select All is shown only where the list's mode allows more than one selected item.
        selectAllButton.setVisible(isSelectAllShown() && list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(selectAllButton);
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        content.add(new JLabel(label), BorderLayout.NORTH);
        content.add(new JScrollPane(list));
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // A fixed size; the dialog is not packed to its contents.
        setSize(width, height);
    }

    protected boolean isSortable() {
        return true;
    }

    /**
     * A mode of ListSelectionModel.
     */
    protected int getSelectionMode() {
        return ListSelectionModel.SINGLE_SELECTION;
    }

    protected void initComponents() {
        list = new JList<>();
        list.setSelectionMode(getSelectionMode());
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        selectAllButton = new JButton("Select All");
    }

    protected void initActions() {
        okButton.addActionListener(e -> {
            // Set only by OK; Cancel and closing the window leave it null.
            selection = list.getSelectedValuesList();
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());
        selectAllButton.addActionListener(e -> list.setSelectionInterval(0, list.getModel().getSize() - 1));
        // OK stays enabled whenever allowsEmptySelection is true, and otherwise only while
        // something is selected.
        list.addListSelectionListener(e -> okButton.setEnabled(allowsEmptySelection() || !list.isSelectionEmpty()));
    }

    protected JList<T> getList() {
        return list;
    }

    protected boolean isSelectAllShown() {
        return true;
    }

    /**
     * Whether the selection is acted on; a dialog that only shows the items is closed, not
     * cancelled.
     */
    protected boolean isEditable() {
        return true;
    }

    protected boolean allowsEmptySelection() {
        return false;
    }

    /**
     * The button that accepts the selection.
     */
    protected JComponent getActionComponent() {
        return okButton;
    }

    /**
     * Shows the items until the dialog is closed.
     *
     * @return the items selected when OK was pressed, null when the dialog was cancelled
     */
    public List<T> select(List<T> items) {
        // Works on a copy, so the caller's list is never reordered.
        List<T> sorted = new ArrayList<>(items);
        if (isSortable())
            sorted.sort(Comparator.comparing(String::valueOf));
        list.setListData(new Vector<>(sorted));
        cancelButton.setText(isEditable() ? "Cancel" : "Close");
        // The list starts with nothing selected, so OK follows allowsEmptySelection until the user
        // selects.
        okButton.setEnabled(allowsEmptySelection());
        // Cleared so that a reused dialog that is cancelled does not return the previous result.
        selection = null;
        // Without a parent, the dialog is centered over the owner frame.
        setLocationRelativeTo(parent != null ? parent : getOwner());
        setVisible(true);
        return selection;
    }
}
