package com.zendeno.frontend.view.calltree.analysis.elements;

/**
 * Makes the nodes of the elements that a ViewBuilder creates.
 */
public interface NodeGenerator {
}
