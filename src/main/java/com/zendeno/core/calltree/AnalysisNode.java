package com.zendeno.core.calltree;

import com.zendeno.core.data.CallTree;

/**
 * A node of an analysis of a call tree, with the tree that the analysis made for it.
 */
public interface AnalysisNode {
    /**
     * This may return null, as a MergedNode's self node does when it was not calculated in self
     * mode.
     */
    CallTree getCallTree();
}
