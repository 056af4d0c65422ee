/*
 * Abstract detail panel for a selected analysis node. It is owned by an AnalysisView and serves as
 * the ViewHost for its toolbar. showNode stores the element, passes path, totals and, for
 * statistics elements, the id and statistics to the base detail panel, then shows allocation text
 * for call tree elements. Subclasses supply the header and info texts, and the header gets a time
 * suffix unless view settings are compact. The model stays null until the first showNode call,
 * which hasDetails and setRemovalState depend on.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.welneria.framework.gui.HeaderLabel;
import com.welneria.framework.gui.InfoHint;
import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.TextDisplay;
import com.welneria.framework.gui.ThemeUtils;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.calltree.AnalysisNode;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.DetailEntry;
import com.zendeno.frontend.ui.base.HostView;
import com.zendeno.frontend.view.calltree.analysis.elements.CallTreeElement;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.StatisticsElement;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.view.calltree.common.RemovedNodesPanel;
import com.zendeno.frontend.view.calltree.common.removal.RemovalState;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import com.zendeno.frontend.view.details.NodeDetailsPanel;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;

/**
 * Base class for views that display nodes and statistical data.
 */
public abstract class BaseNodeView<R extends AnalysisNode> extends NodeDetailsPanel implements ViewHost
{
    private ViewToolbar toolbar;
    private TextDisplay allocationsView;
    private InfoHint infoPane;
    private RemovedNodesPanel removedNodesPanel;
    private HeaderLabel headerLabel;

    /**
     * Owning view. It serves as host and supplies the data source and removed nodes.
     */
    private AnalysisView<?, ?> owner;
    /**
     * Element from the last showNode call, read by buildLocationSuffix, hasDetails and
     * setRemovalState.
     */
    private ViewElement model;

    public BaseNodeView(ProfilerWindow frontend, ProfilerModel profilerModel, AnalysisView<?, ?> owner)
    {
        super(frontend, profilerModel);
        this.owner = owner;

        init();
    }

    @Override
    protected boolean isStandalone()
    {
        return false;
    }

    public void updateHeader(R treeNode)
    {
        String text = getHeaderText(treeNode);
        // The header is the subclass text plus " at " and a time description, or the subclass text
        // alone in compact mode.
        headerLabel.setText(text + buildLocationSuffix());
    }

    private String buildLocationSuffix()
    {
        if (getFrontend().getViewSettings().isCompact())
        {
            return "";
        }
        // The model's own time label is used first. Without one, the snapshot's time description
        // is used.
        String containingMethod = model.getTimeLabel();
        if (containingMethod == null)
        {
            containingMethod = getFrontend().getSnapshotInfo().getTimeDescription();
        }
        return " at " + containingMethod;
    }

    protected abstract String getHeaderText(R treeNode);

    protected abstract String getInfoText();

    protected AnalysisView<?, ?> getOwner()
    {
        return owner;
    }

    public void showNode(ViewElement nodeModel, R treeNode, boolean collapsePane)
    {
        model = nodeModel;

        // Element id and statistics stay null unless the model is a statistics element.
        Object elementID = null;
        StatisticsData statisticsData = null;

        if (nodeModel instanceof StatisticsElement)
        {
            elementID = ((StatisticsElement)nodeModel).getElementId();
            statisticsData = ((StatisticsElement)nodeModel).getStatistics();
        }

        String methodDesc = nodeModel.getNodeDescriptor().getText();
        super.showDetails(nodeModel.getRootNode(), elementID, statisticsData,
                 getNodes(nodeModel), nodeModel.getTotals(), methodDesc);
        // Only call tree elements can supply allocation text. A null text hides the allocations
        // row.
        String assumedConsumer = null;
        if (nodeModel instanceof CallTreeElement)
        {
            assumedConsumer = ((CallTreeElement)nodeModel).getAllocationText(getFrontend());
        }
        allocationsView.getTextComponent().setText(assumedConsumer);
        allocationsView.setVisible(assumedConsumer != null);

        // refresh does nothing here. It is a hook for subclasses that runs after a node is shown.
        refresh();
    }

    protected List<IdLineNumberPair> getNodes(ViewElement nodeModel)
    {
        return nodeModel.getPath();
    }

    @Override
    public ViewElement getModel()
    {
        return model;
    }

    @Override
    public ProfilerWindow getFrontend()
    {
        return super.getFrontend();
    }

    @Override
    public DataSource getDataSource()
    {
        return owner.getDataSource();
    }

    @Override
    public HostView getHost()
    {
        return owner;
    }

    public void refresh()
    {
    }

    @Override
    protected boolean isLive()
    {
        return getController().isLive();
    }

    protected boolean hasDetails()
    {
        // Details exist only for elements that have a parent element. Calling this before showNode
        // fails, because the model is still null.
        return getModel().getParentElement() != null;
    }

    @Override
    protected void createComponents()
    {
        // The fields used by layoutComponents are created before super.createComponents(). The
        // info pane starts with getInfoText() while no model is set, and updateInfoPane refreshes
        // it later.
        headerLabel = new HeaderLabel();
        toolbar = new ViewToolbar(this);

        allocationsView = new TextDisplay();
        infoPane = new InfoHint(getInfoText());

        RemovedNodes removedNodes = owner.getRemovedNodes();
        // Without removed nodes, the panel stays null and both its layout row and removal updates
        // are skipped.
        if (removedNodes != null)
        {
            removedNodesPanel = new RemovedNodesPanel(removedNodes, true);
        }

        super.createComponents();
    }

    @Override
    protected void layoutComponents()
    {
        // The header, info hint and toolbar share the first row. The toolbar is pushed to the
        // right, and the row then wraps.
        add(headerLabel, "spanx, split, h " + LayoutConstants.HEADER_HEIGHT);
        add(infoPane);
        add(toolbar, "gapleft push, wrap");
        add(ThemeUtils.bindLabel(new JLabel("Recorded allocations:"), allocationsView));
        add(allocationsView, "wrap, growx, h " + LayoutConstants.ROW_HEIGHT);

        super.layoutComponents();
    }

    @Override
    protected void layoutBottomComponents()
    {
        super.layoutBottomComponents();
        if (removedNodesPanel != null)
        {
            add(ThemeUtils.bindLabel(new JLabel("Removed nodes:"), removedNodesPanel));
            add(removedNodesPanel, "growx, spanx, h " + LayoutConstants.ROW_HEIGHT);
        }
    }

    protected void updateInfoPane()
    {
        // Re-reads the subclass info text, which can change once a model is set.
        infoPane.setInfoText(getInfoText());
    }

    @Override
    protected void applyBorder(CompoundBorder border)
    {
        super.applyBorder(border);
        // The allocations display gets the same border as the base components.
        allocationsView.setBorder(border);
    }

    /**
     * Hook for subclasses to append detail entries; this class adds none.
     */
    public void collectDetails(List<DetailEntry> details)
    {
    }

    /**
     * Hook for taking over settings from another node view; this class has nothing to copy.
     */
    public void copyStateFrom(BaseNodeView view)
    {
    }

    public void setRemovalState(RemovalState removalState)
    {
        // Nothing happens when the owner had no removed nodes. Otherwise, the panel is refreshed
        // against the current model's root node.
        if (removedNodesPanel != null)
        {
            removedNodesPanel.setRemovalState(removalState, model.getRootNode());
        }
    }

    public void addMenuItems(MenuBuilder menu)
    {
        toolbar.addMenuItems(menu);
    }
}
