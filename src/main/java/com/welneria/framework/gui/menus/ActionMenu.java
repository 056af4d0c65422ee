package com.welneria.framework.gui.menus;

import com.welneria.framework.gui.menu.MenuBuilder;

import javax.swing.Action;

/**
 * A menu of actions in groups, as a MenuBuilder builds it.
 */
public class ActionMenu extends MenuBuilder {
    /**
     * View actions come first at section 0, column actions last at section 20.
     */
    public static final int VIEW_ACTIONS = SECTION_TOP;
    public static final int COLUMN_ACTIONS = SECTION_BOTTOM;

    public void addAction(Action action, int group) {
        add(action, group);
    }
}
