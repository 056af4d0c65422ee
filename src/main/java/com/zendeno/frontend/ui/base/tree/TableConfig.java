/*
 * Builds a popup menu with one check action for each optional column of the panel's tree model.
 * Choosing an action shows or hides that column. initialize() must run after the panel's tree
 * table pane exists, because fillMenu reads the model through it. Until then getMenu() returns
 * null.
 */
package com.zendeno.frontend.ui.base.tree;

import com.welneria.framework.gui.menus.ActionMenu;
import com.zendeno.agent.probe.events.ProbeEvent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * The configuration menu of a tree table, which the table header shows: the optional columns to
 * show or hide.
 */
public class TableConfig {
    private final TreeTablePanel panel;
    private JPopupMenu menu;

    public TableConfig(TreeTablePanel panel) {
        this.panel = panel;
    }

    protected void initialize() {
        ActionMenu actionMenu = new ActionMenu();
        fillMenu(actionMenu);
        // The menu is built only once, so its items and their first check states are those of the
        // columns at this moment.
        menu = actionMenu.createPopupMenu();
    }

    protected void fillMenu(ActionMenu m) {
        BaseTreeModel model = panel.getTreeTablePane().getTreeModel();
        for (TreeTableColumn<ProbeEvent> column : model.getColumns()) {
            if (model.isOptional(column)) {
                Action action = new AbstractAction("Show " + column.getName()) {
                    public void actionPerformed(ActionEvent e) {
                        // Reads the action's selected state from SELECTED_KEY; Boolean.TRUE.equals
                        // treats a missing value as hidden.
                        model.setVisible(column, Boolean.TRUE.equals(getValue(SELECTED_KEY)));
                    }
                };
                action.putValue(Action.SELECTED_KEY, model.isVisible(column));
                m.addAction(action, ActionMenu.COLUMN_ACTIONS);
            }
        }
    }

    public JPopupMenu getMenu() {
        return menu;
    }
}
