package com.zendeno.frontend.view.calltree.analysis;

import com.zendeno.core.calltree.AnalysisResult;
import com.zendeno.core.data.analysis.request.CallTreeResult;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.ui.base.HostView;
import com.zendeno.frontend.ui.base.hosting.HostedComponent;
import com.zendeno.frontend.view.calltree.analysis.elements.DataSource;
import com.zendeno.frontend.view.calltree.analysis.elements.ElementWrapper;
import com.zendeno.frontend.view.calltree.analysis.elements.ViewElement;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;
import com.zendeno.frontend.views.ViewContext;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;

/**
 * A view of an analysis of an element of a call tree view (the data source): the node view with
 * the element's details and actions above what the analysis calculated.
 *
 * @param <R> the result of the analysis
 * @param <E> the element that is analysed
 */
public abstract class AnalysisView<R extends AnalysisResult, E extends ViewElement> extends JPanel implements HostView, HostedComponent {
    private final ViewContext context;
    private final ViewElement element;
    private final DataSource dataSource;
    private final BaseNodeView nodeView;
    private R result;
    private String viewName;

    protected AnalysisView(ViewContext context, ViewElement element, DataSource dataSource) {
        super(new BorderLayout());
        this.context = context;
        this.element = element;
        this.dataSource = dataSource;
        // Called from the constructor, before a subclass's fields are set.
        nodeView = createNodeView();
        add(nodeView, BorderLayout.NORTH);
    }

    protected abstract BaseNodeView createNodeView();

    /**
     * @param additionalNodes the nodes removed from the data source's tree
     * @return null where there is nothing to analyse
     */
    public abstract CallTreeResult calculate(E element, List additionalNodes);

    protected abstract void showResult();

    /**
     * Whether analyses of further elements are merged into this one.
     */
    public abstract boolean isMergeable();

    /**
     * The wrapper of the element selected in this view.
     */
    public abstract ElementWrapper getWrapper();

    /**
     * Calculates the analysis again and shows it.
     *
     * @param collapsePane whether the node view starts afresh
     */
    @SuppressWarnings("unchecked")
    public void update(boolean collapsePane) {
        // The analysis is calculated again from the removed nodes as they are now.
        CallTreeResult calculated = calculate(getAnalysis(), getRemovedNodes().getState().getNodes());
        // showResult runs for a null result too, while the node view keeps what it showed before.
        result = calculated == null ? null : (R) calculated.getResult();
        showResult();
        if (result != null) {
            nodeView.showNode(element, result, collapsePane);
            nodeView.updateHeader(result);
            // The node view gets the removal state after the node and header are shown.
            nodeView.setRemovalState(getRemovedNodes().getState());
        }
    }

    protected void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }

    public ProfilerWindow getFrontendObject() {
        return context.getProfilerWindow();
    }

    public ProfilerModel getProfilerModel() {
        return dataSource.getProfilerModel();
    }

    public RemovedNodes getRemovedNodes() {
        return dataSource.getRemovedNodes();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public BaseNodeView getNodeView() {
        return nodeView;
    }

    public R getResult() {
        return result;
    }

    @SuppressWarnings("unchecked")
    public E getAnalysis() {
        // Unchecked: the element given to the constructor must be an E, or the caller gets a
        // ClassCastException.
        return (E) element;
    }
}
