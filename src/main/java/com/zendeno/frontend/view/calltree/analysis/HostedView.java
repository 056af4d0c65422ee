/*
 * Builds the menu for a hosted analysis view: the common items, then the wrapper's action in the
 * view group, then the node view's node items. getView returns the same analysis view through a
 * cast, so the stored view must be an AnalysisView.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.frontend.ui.base.hosting.HostedComponent;
import com.zendeno.frontend.view.calltree.common.ViewMenuContributor;

public class HostedView extends ViewMenuContributor
{
    public HostedView(AnalysisView hostedView)
    {
        super(hostedView);
    }

    protected AnalysisView getHostView()
    {
        return (AnalysisView)super.getView();
    }

    @Override
    protected void addMenuItems(MenuBuilder menu)
    {
        super.addMenuItems(menu);

        menu.addItem(getHostView().getWrapper().getAction(), MenuBuilder.VIEW_GROUP);
        getHostView().getNodeView().addMenuItems(menu);
    }

    @Override
    protected HostedComponent getView()
    {
        return getHostView();
    }
}
