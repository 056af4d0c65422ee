/*
 * Node views of tree analyses: like BaseNodeView, but they can only be built with a
 * TreeAnalysisView as their owner.
 */
package com.zendeno.frontend.view.calltree.analysis;

import com.zendeno.core.calltree.AnalysisNode;
import com.zendeno.frontend.ProfilerWindow;
import com.zendeno.frontend.view.calltree.common.ProfilerModel;

/**
 * The node view of a tree analysis.
 */
public abstract class TreeNodeView<T extends AnalysisNode> extends BaseNodeView<T> {
    public TreeNodeView(ProfilerWindow frontend, ProfilerModel profilerModel, TreeAnalysisView owner) {
        super(frontend, profilerModel, owner);
    }
}
