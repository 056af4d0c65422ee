/*
 * Fills a Swing tool bar from items collected under section numbers, with null marking a
 * separator. fill sorts a copy of the entries by section, then adds a separator, a combo box for a
 * ComboBoxModel, or a button for any other item, which it casts to Action.
 */
package com.welneria.framework.gui.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Collects the items of a tool bar by section, like MenuBuilder: actions (a toggle button for one
 * with a selected state) and combo box models (a combo box).
 */
public class ToolbarBuilder {
    public static final int SECTION_CONTROLS = 0;
    public static final int SECTION_ACTIONS = 10;

    private final List<Object[]> entries = new ArrayList<>();

    public void add(Object item, int section) {
        entries.add(new Object[] {section, item});
    }

    public void addSeparator(int section) {
        add(null, section);
    }

    public void fill(JToolBar toolBar) {
        List<Object[]> sorted = new ArrayList<>(entries);
        // List.sort is stable, so items of one section keep the order they were added in; unlike
        // MenuBuilder, separators at the ends or next to each other are kept.
        sorted.sort(Comparator.comparing(entry -> (Integer) entry[0]));
        for (Object[] entry : sorted) {
            Object item = entry[1];
            if (item == null) {
                toolBar.addSeparator();
            } else if (item instanceof ComboBoxModel) {
                JComboBox<?> box = new JComboBox<>((ComboBoxModel<?>) item);
                // The tool bar's box layout would otherwise stretch the combo box over the free
                // width.
                box.setMaximumSize(box.getPreferredSize());
                toolBar.add(box);
            } else {
                Action action = (Action) item;
                // Any SELECTED_KEY value, true or false, gets a toggle button.
                AbstractButton button = action.getValue(Action.SELECTED_KEY) != null ? new JToggleButton(action) : new JButton(action);
                if (action.getValue("largeIcon") != null)
                    button.setIcon((Icon) action.getValue("largeIcon"));
                String[] text = (String[]) action.getValue("toolbarText");
                if (text != null)
                    button.setText("<html><center>" + String.join("<br>", text) + "</center></html>");
                toolBar.add(button);
            }
        }
    }
}
