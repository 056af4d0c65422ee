/*
 * Builds a popup menu for a hosted view, using only the items that addMenuItems contributes.
 */
package com.zendeno.frontend.view.calltree.common;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.frontend.ui.base.hosting.HostedComponent;

import javax.swing.JPopupMenu;

/**
 * Contributes the menu items of a hosted view to its popup menu.
 */
public class ViewMenuContributor {
    private final HostedComponent view;

    public ViewMenuContributor(HostedComponent view) {
        this.view = view;
    }

    protected HostedComponent getView() {
        return view;
    }

    /**
     * Adds nothing here; subclasses put their items into the builder.
     */
    protected void addMenuItems(MenuBuilder menu) {
    }

    /**
     * Builds a new menu on every call, so items reflect the state at the time of the click.
     */
    public JPopupMenu createPopupMenu() {
        MenuBuilder menu = new MenuBuilder();
        addMenuItems(menu);
        return menu.createPopupMenu();
    }
}
