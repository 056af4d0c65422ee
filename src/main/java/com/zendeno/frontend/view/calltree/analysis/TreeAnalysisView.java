/*
 * Builds a Swing tree of CallTreeNodes from the result of a call tree analysis and shows it in a
 * titled scroll pane. The constructor installs a renderer that combines each node's styled text
 * with the self ratio from getRatio, and a mouse listener that opens the popup menu of a
 * HostedView on this view. showResult rebuilds the whole model from getResult through the
 * recursive createNode, using the root's value as the total for every share. Subclasses decide the
 * direction and shape of the tree through isInverted and isMerged, and supply the ratio and node
 * info.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.core.calltree.AnalysisNode;
import com.zendeno.core.calltree.AnalysisResult;
import com.zendeno.core.data.CallTree;
import com.zendeno.core.data.analysis.ViewOptions;
import com.zendeno.core.data.analysis.request.CallTreeRequest;
import com.zendeno.frontend.ui.base.NodeInfo;
import com.zendeno.frontend.view.calltree.analysis.elements.CallTreeElement;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ElementWrapper;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.views.ViewContext;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * An analysis that calculates a call tree for an element, shown as a tree of CallTreeNodes.
 */
public abstract class TreeAnalysisView extends AnalysisView<AnalysisResult, CallTreeElement> {
    /**
     * The model starts with a null root, so the tree stays empty until showResult sets one.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(null));
    private final ElementWrapper wrapper;

    public TreeAnalysisView(ViewContext context, ViewElement element, DataSource dataSource) {
        super(context, element, dataSource);
        // The wrapper gets this same tree, so its backtraces action acts on the node selected
        // here, with this view's element as the parent element.
        wrapper = new ElementWrapper(tree, dataSource, element);
        tree.setName("analysisTree");
        tree.setCellRenderer(new StyledTreeCellRenderer() {
            @Override
            protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                                int row, boolean hasFocus) {
                super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
                // The renderer component is reused for every row, so style ranges from the row
                // painted before must be cleared before the new text is set.
                clearStyleRanges();
                // The cast holds because showResult only ever puts CallTreeNodes into the model.
                CallTreeNode node = (CallTreeNode) value;
                setIcon(getNodeIcon(node));
                float ratio = getRatio(node);
                // A ratio of 0.256 appends " (26% self)" in gray, since %.0f rounds; a ratio of
                // zero or less appends nothing.
                StyledLabelBuilder.setStyledText(this, node.getStyledText() + (ratio > 0 ? String.format(" {(%.0f%% self):f:gray}", ratio * 100) : ""));
                // Here isHighlighted always answers false, so only a subclass that overrides it
                // gets bold rows.
                setFont(tree.getFont().deriveFont(isHighlighted(node) ? Font.BOLD : Font.PLAIN));
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms report the popup trigger on press or on release, so both events go
                // through this check.
                if (e.isPopupTrigger()) {
                    // Selects the row under the pointer first, so that the popup's actions work on
                    // the node that was clicked.
                    tree.setSelectionRow(tree.getRowForLocation(e.getX(), e.getY()));
                    new HostedView(TreeAnalysisView.this).createPopupMenu().show(tree, e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mousePressed(e);
            }
        });
        JScrollPane scrollPane = new JScrollPane(tree);
        // For an inverted analysis the title reads "Callers of " followed by the analysis title.
        scrollPane.setBorder(BorderFactory.createTitledBorder((isInverted() ? "Callers of " : "") + getNodeTitle(false)));
        add(scrollPane);
    }

    /**
     * Whether the children of a node are its callers.
     */
    protected abstract boolean isInverted();

    /**
     * Whether the result is one node for all calls, whose tree shows its root.
     */
    protected abstract boolean isMerged();

    public boolean isHighlighted(CallTreeNode value) {
        return false;
    }

    public Icon getNodeIcon(CallTreeNode node) {
        return node.getNodeIcon();
    }

    /**
     * The share of the node's value that its own calls took, without its callees.
     */
    public abstract float getRatio(CallTreeNode an);

    /**
     * @param mangle whether the title is short
     */
    public String getNodeTitle(boolean mangle) {
        return getAnalysis().getTitle();
    }

    public abstract NodeInfo getNodeInfo(DefaultMutableTreeNode node);

    /**
     * Walks the subtree depth first and adds only the icons of CallTreeNodes; the set keeps each
     * icon once.
     */
    public void collectIcons(DefaultMutableTreeNode node, Set icons) {
        if (node instanceof CallTreeNode)
            icons.add(getNodeIcon((CallTreeNode) node));
        for (int i = 0; i < node.getChildCount(); i++)
            collectIcons((DefaultMutableTreeNode) node.getChildAt(i), icons);
    }

    @Override
    public ElementWrapper getWrapper() {
        return wrapper;
    }

    protected CallTreeRequest createRequest(CallTreeElement element) {
        return new CallTreeRequest(element.getStatistics());
    }

    /**
     * The recorded call tree holds the times of the threads in all states, none for one state.
     */
    protected CallTree findRootTree(CallTreeElement element, CallTreeRequest request) {
        // For any statistics other than ALL there is no recorded tree to start from, so the result
        // is null.
        return request.getStatistics() == StatisticsData.ALL ? getProfilerModel().getRootTree() : null;
    }

    protected ProfilerModel getCalculator() {
        return getProfilerModel();
    }

    protected ViewOptions getCalculationOptions() {
        return getRemovedNodes().getState().getOptions();
    }

    protected CallTree getCallTree(AnalysisResult result) {
        return result.getCallTree();
    }

    protected CallTree getCallTree(AnalysisNode node) {
        return node.getCallTree();
    }

    @Override
    protected void showResult() {
        // A missing result clears the tree instead of leaving the old nodes in place.
        CallTree root = getResult() == null ? null : getCallTree(getResult());
        ((DefaultTreeModel) tree.getModel()).setRoot(root == null ? null : createNode(root, root.getValue()));
        tree.setRootVisible(isMerged());
        // With a hidden root the root handles are what let the top-level nodes be expanded.
        tree.setShowsRootHandles(true);
        // Row 0 is the root when it is visible, otherwise the first child of the root.
        tree.expandRow(0);
    }

    private CallTreeNode createNode(CallTree callTree, long totalValue) {
        CallTreeNode node = new CallTreeNode(callTree, getProfilerModel(), totalValue);
        // Matching is by method id, so every node of the analysed method is highlighted, recursive
        // ones included.
        node.setHighlighted(callTree.getId() == getAnalysis().getRoot().getId());
        for (int i = 0; i < callTree.getChildCount(); i++)
            node.add(createNode(callTree.getChild(i), totalValue));
        return node;
    }
}
