/*
 * Analysis view showing backtraces of a selected node as an inverted, merged tree whose nodes
 * cannot be merged again. Results come from the calculator's backtrace computation. The summation
 * mode is read from the attached BacktraceMergeView on each call. In SELF mode, the ratio and the
 * call tree lookup switch to the self part of each merged node. Trees with the recursion marker id
 * get the recursive method's icon, or the fallback icon, and collectIcons adds that fallback for
 * them.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.zendeno.core.calltree.AnalysisNode;
import com.zendeno.core.calltree.AnalysisResult;
import com.zendeno.core.calltree.Backtraces;
import com.zendeno.core.data.analysis.request.CallTreeRequest;
import com.zendeno.core.data.analysis.request.CallTreeResult;
import com.zendeno.core.data.CallTree;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.NodeInfo;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.view.calltree.analysis.elements.CallTreeElement;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.NodeIcons;
import com.zendeno.frontend.view.calltree.common.SummationMode;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class BacktracesView extends TreeAnalysisView
{
    public BacktracesView(ViewContext frontend, ViewElement nodeModel, DataSource dataSource)
    {
        super(frontend, nodeModel, dataSource);

        setViewName("Backtraces");
    }

    protected BacktraceMergeView createBacktraceView()
    {
        // The cast requires the frontend object to be a ProfilerWindow.
        return new BacktraceMergeView((ProfilerWindow)getFrontendObject(), getProfilerModel(), this);
    }

    @Override
    protected boolean isInverted()
    {
        return true;
    }

    @Override
    protected boolean isMerged()
    {
        return true;
    }

    @Override
    protected BaseNodeView createNodeView()
    {
        // The node view must be a BacktraceMergeView, because isSelfMode casts getNodeView() to
        // that type.
        return createBacktraceView();
    }

    @Override
    public boolean isHighlighted(CallTreeNode value)
    {
        return value.isHighlighted();
    }

    @Override
    public Icon getNodeIcon(CallTreeNode node)
    {
        // A recursion placeholder shows the icon of the result's method key. If the analysis has
        // no icon for that key, the fallback icon is used.
        if (isRecursive(node.getCallTree()))
        {
            String recursiveMethodKey = ((Backtraces.MergedNode)getResult()).getMethodKey();
            Icon icon = getAnalysis().getMethodIcon(recursiveMethodKey);
            if (icon == null)
            {
                icon = NodeIcons.FALLBACK_ICON;
            }
            return icon;
        }
        else
        {
            return super.getNodeIcon(node);
        }
    }

    @Override
    public float getRatio(CallTreeNode an)
    {
        // The ratio does not depend on the node. It is 1 for every node in SELF mode and 0 in
        // TOTAL mode.
        return isSelfMode() ? 1 : 0;
    }

    @Override
    public String getNodeTitle(boolean mangle)
    {
        // With mangle set, the title is the method name for the result's method key, or the base
        // title when there is no key. Without mangle, the analysis title is used.
        if (mangle)
        {
            String recursiveMethodKey = ((Backtraces.MergedNode)getResult()).getMethodKey();
            if (recursiveMethodKey != null)
            {
                return getAnalysis().getMethodName(recursiveMethodKey);
            }
            else
            {
                return super.getNodeTitle(mangle);
            }
        }
        else
        {
            return getAnalysis().getTitle();
        }
    }

    @Override
    public boolean isMergeable()
    {
        return false;
    }

    @Override
    public CallTreeResult calculate(CallTreeElement element, List additionalNodes)
    {
        CallTreeRequest request = createRequest(element);
        // If no root tree is found for the element, nothing is calculated and null is returned.
        CallTree rootNode = findRootTree(element, request);
        if (rootNode != null)
        {
            // The SELF flag is sampled once here, so a later mode change takes effect only with a
            // new calculation.
            return getCalculator().calculateBacktraces(
                    request,
                    additionalNodes,
                    rootNode,
                    getAnalysis().getRoot().getId(),
                    isSelfMode(),
                    getCalculationOptions()
            );
        }
        else
        {
            return null;
        }
    }

    @Override
    public void collectIcons(DefaultMutableTreeNode node, Set icons)
    {
        super.collectIcons(node, icons);

        // For recursion placeholders, the fallback icon is added to the set whether or not
        // getNodeIcon used it.
        if (node instanceof CallTreeNode && isRecursive(((CallTreeNode)node).getCallTree()))
        {
            icons.add(NodeIcons.FALLBACK_ICON);
        }
    }

    private boolean isRecursive(CallTree tree)
    {
        // A null tree is never recursive. Otherwise, only the reserved recursion id counts.
        return tree != null && tree.getId() == Backtraces.RECURSION_ID;
    }

    @Override
    public NodeInfo getNodeInfo(DefaultMutableTreeNode node)
    {
        // No node info is provided for any node in this view.
        return null;
    }

    private boolean isSelfMode()
    {
        // The mode is read from the node view on each call, so every SELF/TOTAL decision follows
        // the current radio selection.
        return ((BacktraceMergeView)getNodeView()).getSummationMode() == SummationMode.SELF;
    }

    @Override
    protected CallTree getCallTree(AnalysisResult node)
    {
        // Both overloads require a MergedNode and hand it to the typed variant below.
        return getCallTree((Backtraces.MergedNode)node);
    }

    @Override
    protected CallTree getCallTree(AnalysisNode node)
    {
        return getCallTree((Backtraces.MergedNode)node);
    }

    protected CallTree getCallTree(Backtraces.MergedNode node)
    {
        // In SELF mode, the call tree comes from the node's self part instead of the merged node
        // itself.
        if (isSelfMode())
        {
            return super.getCallTree(node.getSelfNode());
        }
        else
        {
            return super.getCallTree(node);
        }
    }
}
