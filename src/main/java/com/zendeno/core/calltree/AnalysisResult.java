package com.zendeno.core.calltree;

/**
 * The top node of an analysis of a call tree.
 */
public interface AnalysisResult extends AnalysisNode {
}
