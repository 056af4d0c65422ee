/*
 * Row of node actions (navigate, allocations, remove, restore) created for one host and offered
 * both as buttons and as menu items. In compact view settings, the remove action is left out of
 * both. The compact check runs on each call, so buttons follow the setting at construction and
 * menus follow it when they are built.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.frontend.view.calltree.analysis.elements.AllocationsAction;
import com.zendeno.frontend.view.calltree.analysis.elements.NavigateAction;
import com.zendeno.frontend.view.calltree.analysis.elements.RemoveAction;
import com.zendeno.frontend.view.calltree.analysis.elements.RestoreAction;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ViewToolbar extends JPanel
{
    private ViewHost host;
    private NavigateAction navigationButton;
    private AllocationsAction allocationsButton;
    private RemoveAction removeButton;
    private RestoreAction restoreButton;

    public ViewToolbar(ViewHost host)
    {
        this.host = host;

        navigationButton = new NavigateAction(this);
        allocationsButton = new AllocationsAction(this);
        removeButton = new RemoveAction(this);
        restoreButton = new RestoreAction(this);

        setLayout(new MigLayout("insets 0"));
        // The remove and restore buttons share a size group and are set apart from their
        // neighbours by an unrelated gap.
        if (! isEmptyRoot())
        {
            add(removeButton.createButton(), "gapleft unrel, sgy buttons");
        }
        add(navigationButton.createButton(false));
        add(allocationsButton.createButton(false));
        add(restoreButton.createButton(false), "gapleft unrel, sgy buttons");
    }

    public ViewHost getHost()
    {
        return host;
    }

    public void addMenuItems(MenuBuilder menu)
    {
        // A separator opens the node group before its items.
        menu.addSeparator(MenuBuilder.NODE_GROUP);

        menu.addItem(navigationButton, MenuBuilder.NODE_GROUP);
        // The allocations entry uses its separate menu action, not the button action.
        menu.addItem(allocationsButton.getMenuAction(), MenuBuilder.NODE_GROUP);
        if (! isEmptyRoot())
        {
            menu.addItem(removeButton, MenuBuilder.NODE_GROUP);
        }
        menu.addItem(restoreButton, MenuBuilder.NODE_GROUP);
    }

    private boolean isEmptyRoot()
    {
        return host.getFrontend().getViewSettings().isCompact();
    }
}
