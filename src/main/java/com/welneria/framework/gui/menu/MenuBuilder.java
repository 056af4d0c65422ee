package com.welneria.framework.gui.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Collects the items of a menu by section (group), the sections in the order of their numbers, the
 * items of a section in the order they are added: actions (a check box item for one with a selected
 * state) and combo box models (a radio item for each element).
 */
public class MenuBuilder {
    public static final int SECTION_TOP = 0;
    public static final int SECTION_MIDDLE = 10;
    public static final int SECTION_BOTTOM = 20;
    /**
     * These group numbers equal SECTION_MIDDLE and SECTION_BOTTOM, so such groups share those
     * sections.
     */
    public static final int VIEW_GROUP = 10;
    public static final int NODE_GROUP = 20;

    private final List<Object[]> entries = new ArrayList<>();

    public void add(Object item, int section) {
        // Kept as {section, item}; the section is boxed as an Integer, which getItems casts back.
        entries.add(new Object[] {section, item});
    }

    public void addItem(Action action, int group) {
        add(action, group);
    }

    public void addSeparator(int section) {
        add(null, section);
    }

    /**
     * The items by section; null stands for a separator, none at the start or end or after another.
     */
    protected List<Object> getItems() {
        // A copy is sorted, so entries keep their order of addition and getItems can run again.
        List<Object[]> sorted = new ArrayList<>(entries);
        // List.sort is stable, so the items of a section stay in the order they were added.
        sorted.sort(Comparator.comparing(entry -> (Integer) entry[0]));
        List<Object> items = new ArrayList<>();
        for (Object[] entry : sorted) {
            // A separator is taken only right after an item, which drops leading and repeated
            // ones: sep, A, sep, sep, B, sep gives A, sep, B.
            if (entry[1] != null || !items.isEmpty() && items.get(items.size() - 1) != null)
                items.add(entry[1]);
        }
        // A trailing separator has nothing after it and is dropped.
        if (!items.isEmpty() && items.get(items.size() - 1) == null)
            items.remove(items.size() - 1);
        return items;
    }

    public JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        fill(menu);
        return menu;
    }

    public void fill(JComponent menu) {
        for (Object item : getItems()) {
            if (item == null) {
                menu.add(new JPopupMenu.Separator());
            } else if (item instanceof ComboBoxModel) {
                ComboBoxModel<?> model = (ComboBoxModel<?>) item;
                ButtonGroup group = new ButtonGroup();
                for (int i = 0; i < model.getSize(); i++) {
                    Object element = model.getElementAt(i);
                    // The element equal to the model's selected item starts checked.
                    JRadioButtonMenuItem radio = new JRadioButtonMenuItem(String.valueOf(element), element.equals(model.getSelectedItem()));
                    // Choosing a radio item selects its element in the model; the ButtonGroup
                    // keeps one radio checked.
                    radio.addActionListener(e -> model.setSelectedItem(element));
                    group.add(radio);
                    menu.add(radio);
                }
            } else {
                // Anything not null and not a ComboBoxModel must be an Action, or the cast fails.
                Action action = (Action) item;
                // Any non-null SELECTED_KEY value, false too, makes a check box item bound to the
                // action's selected state.
                AbstractButton menuItem = action.getValue(Action.SELECTED_KEY) != null ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
                menu.add(menuItem);
            }
        }
    }
}
