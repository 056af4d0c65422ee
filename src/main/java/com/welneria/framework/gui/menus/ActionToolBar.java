package com.welneria.framework.gui.menus;

import com.welneria.framework.gui.menu.ToolbarBuilder;

import javax.swing.Action;

/**
 * A tool bar of actions in groups, as a ToolbarBuilder builds it.
 */
public class ActionToolBar extends ToolbarBuilder {
    /**
     * View controls at section 0 come before export actions at section 10.
     */
    public static final int VIEW_GROUP = SECTION_CONTROLS;
    public static final int EXPORT_GROUP = SECTION_ACTIONS;

    public void insertAction(Action action, int group) {
        add(action, group);
    }
}
