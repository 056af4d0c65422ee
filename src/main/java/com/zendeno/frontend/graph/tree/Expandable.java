/*
 * Lets renderers ask whether object ids should be appended to labels.
 */
package com.zendeno.frontend.graph.tree;

public interface Expandable {
	boolean isShowingIds();
}
