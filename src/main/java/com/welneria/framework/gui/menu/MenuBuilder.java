package com.welneria.framework.gui.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Collects the items of a popup menu in groups, which appear in the order of their numbers.
 */
public class MenuBuilder {
    public static final int VIEW_GROUP = 10;
    public static final int NODE_GROUP = 20;

    /** A null item is a separator. */
    private final Map<Integer, List<Action>> groups = new TreeMap<>();

    public void addItem(Action action, int group) {
        groups.computeIfAbsent(group, key -> new ArrayList<>()).add(action);
    }

    public void addSeparator(int group) {
        addItem(null, group);
    }

    /**
     * Separators at the start or after another separator are left out.
     */
    public JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (List<Action> group : groups.values()) {
            for (Action action : group) {
                if (action != null)
                    menu.add(action);
                else if (menu.getComponentCount() > 0 && !(menu.getComponent(menu.getComponentCount() - 1) instanceof JPopupMenu.Separator))
                    menu.addSeparator();
            }
        }
        return menu;
    }
}
