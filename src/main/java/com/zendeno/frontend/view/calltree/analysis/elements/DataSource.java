package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.frontend.view.calltree.common.CallTreeNode;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;
import com.zendeno.frontend.view.calltree.common.removal.RemovedNodes;

/**
 * The call tree view from which analyses are opened.
 */
public interface DataSource {
    ProfilerModel getProfilerModel();

    RemovedNodes getRemovedNodes();

    /**
     * An element for the node if it is one of this view's, else for the first node of this view
     * with the node's method; null if there is none.
     */
    CallTreeElement createElement(CallTreeNode node, ViewElement parentElement);

    /**
     * ElementWrapper calls this only with a non-null element.
     */
    void showBacktraces(CallTreeElement element);

    /**
     * Shows the element's node in this view.
     */
    void navigate(ViewElement element);
}
