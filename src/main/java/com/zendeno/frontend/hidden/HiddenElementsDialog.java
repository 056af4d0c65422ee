/*
 * Shows hidden call tree nodes, each wrapped in a HiddenNodeWrapper, in a list where the user can
 * select several to show again. The list is not sortable and has no select-all control. Each entry
 * is drawn with the node's own icon and styled text through HiddenNodeRenderer.
 */
package com.zendeno.frontend.hidden;

import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ListUtil;
import com.welneria.framework.gui.OwnerFrame;
import com.zendeno.frontend.view.calltree.common.HiddenElementsView;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ListSelectionDialog<HiddenNodeWrapper>
{
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;
    private HiddenElementsView view;

    public HiddenElementsDialog(OwnerFrame appFrame, HiddenElementsView view)
    {
        super(appFrame, null,
              "Select Hidden Elements to be Shown", "Currently hidden elements:",
              WIDTH, HEIGHT);

        this.view = view;
    }

    public HiddenElementsView getView()
    {
        return view;
    }

    @Override
    protected boolean isSortable()
    {
        return false;
    }

    @Override
    protected int getSelectionMode()
    {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // The renderer is set on the list that super.initComponents() has just set up, so the base
        // setup stays in place.
        ListUtil.setCellRenderer(getList(), new HiddenNodeRenderer());
    }

    @Override
    protected boolean isSelectAllShown()
    {
        return false;
    }
}
