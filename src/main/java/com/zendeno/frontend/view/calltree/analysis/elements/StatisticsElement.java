package com.zendeno.frontend.view.calltree.analysis.elements;

import com.zendeno.core.analysis.settings.StatisticsData;
import com.zendeno.frontend.view.calltree.common.CallTreeNode;

/**
 * An element whose times are those of the threads in a status.
 */
public class StatisticsElement extends ViewElement {
    public StatisticsElement(CallTreeNode node, ViewElement parentElement) {
        super(node, parentElement);
    }

    public Object getElementId() {
        // The id is the method's, so nodes of one method in different places share the same
        // element id.
        return getNodeDescriptor().getCallTree().getId();
    }

    /**
     * The recorded call tree has the times of the threads in all states.
     */
    public StatisticsData getStatistics() {
        // Any other value makes findRootTree in TreeAnalysisView give no recorded tree.
        return StatisticsData.ALL;
    }
}
