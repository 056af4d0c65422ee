package com.zendeno.frontend.ui.views.table;

import com.welneria.framework.gui.menu.MenuBuilder;

import javax.swing.JPopupMenu;

/**
 * The context menu of a view's table; init() fills it from buildMenu.
 */
public class TablePopupMenu extends JPopupMenu {
    private final AbstractTableView view;

    public TablePopupMenu(AbstractTableView view) {
        // The menu starts empty; a subclass calls init() once its own fields are set, since
        // buildMenu may use them.
        this.view = view;
    }

    public AbstractTableView getView() {
        return view;
    }

    protected void init() {
        MenuBuilder builder = new MenuBuilder();
        buildMenu(builder);
        builder.fill(this);
    }

    protected void buildMenu(MenuBuilder builder) {
    }
}
